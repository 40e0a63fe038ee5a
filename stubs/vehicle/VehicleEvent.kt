// Stand-in for the engine's vehicle event (vehicle.VehicleEvent): an actor event of a vehicle, with its kind
// (a number the vehicle defines, e.g. its state).
package vehicle

import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.BaseActor

class VehicleEvent(actor: BaseActor, private val kind: Int) : ActorEvent(actor) {
    fun getKind(): Int = kind
}
