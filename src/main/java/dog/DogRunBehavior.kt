/*
 * Makes the dog run along the road: it is placed at a screen edge and then runs to the origin and
 * sits. The swipe tracker has no inertia, and queued commands do all the moving.
 */
package dog

import app.animal.task.AnimationAction
import app.animal.task.GoTask
import app.animal.task.SetModeTask
import actors.Actor
import level.Level
import geom.Vector2
import util.MathUtils

class DogRunBehavior(actor: Actor) : DogScript(actor) {
    init {
        verbose = true
        swipeTracker.setInertiaMode(Actor.InertiaMode.NO_INERTIA)
    }

    override fun onPrepare() {
    }

    override fun initAnimations() {
    }

    override fun enter() {
        stopMotion()
        startRun()
    }

    fun startRun() {
        level = Level.Type.ROAD
        actor.setWorldZ(currentLevelData.getZ())
        // This uses the direction from before setDirection(2) to shift the dog half its width from
        // the edge.
        actor.screenX = worldModel.edgeScreenX(1) - MathUtils.directionSign(direction) * actor.screenWidth / 2f

        setDirection(2)
        enqueueCommand(SetModeTask("run"))

        val run = GoTask(5, Vector2(0f, 0f))
        run.setRunWalk(true)
        enqueueCommand(run)

        enqueueCommand(AnimationAction("sit/start", true))
        // The long wait keeps the queue busy after the dog sits down.
        enqueueWait(10000)
    }
}
