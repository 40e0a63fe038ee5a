// Stand-in for the engine's event (rs.core.event): what a signal hands its listeners.
package rs.core.event

open class Event
