/*
 * An actor event that carries an integer kind, read back through getKind.
 */
package vehicle

import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.BaseActor

class VehicleEvent(actor: BaseActor, private val kind: Int) : ActorEvent(actor) {
    fun getKind(): Int = kind
}
