// Stand-in for the engine's actor event (rs.lib.mp.gl.actor): tells which actor it concerns.
package rs.lib.mp.gl.actor

import rs.core.event.Event

open class ActorEvent(val actor: BaseActor) : Event()
