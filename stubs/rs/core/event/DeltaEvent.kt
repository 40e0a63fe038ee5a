// Stand-in for the engine's change event (rs.core.event): an event carrying what changed.
package rs.core.event

open class DeltaEvent(val delta: Any?) : Event()
