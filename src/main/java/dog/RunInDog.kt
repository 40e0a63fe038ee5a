/*
 * Run-in dog: on start it stops motion and places the body at the Z of path node 24, 40 units left
 * of the layer's local origin. It then sets direction 2, waits startDelay, switches to run mode
 * and moves to node 22 without inertia.
 */
package dog

import actors.Actor
import app.animal.task.MoveAction
import app.animal.task.SetModeTask
import geom.Vector2

class RunInDog(actor: Actor, private val startDelay: Long) : DogScript(actor) {
    override fun initAnimations() {}
    override fun onStart() {
        stopMotion()
        val origin = Vector2(0f, 0f)
        body.worldZ = pathGrid.getNode(24).position.values[1]
        // globalToLocal is given the same vector as input and output, and its x minus 40 becomes
        // screenX.
        body.screenX = layer.globalToLocal(origin, origin).values[0] - 40f
        direction = 2
        enqueueWait(startDelay)
        enqueueCommand(SetModeTask("run"))
        enqueueCommand(MoveAction(22, MoveAction.MoveType.MOVE))
        swipeTracker.setInertiaMode(Actor.InertiaMode.NO_INERTIA)
    }
}
