package app.grandma

import actors.Actor
import app.animal.task.FinishAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.behavior.PattyCakeAction
import geom.Vector2

/**
 * Grandma's side of the patty-cake: she comes out to node 0, stops 35 units right of it facing
 * grandpa and is ready; once the game's clip has played she goes home.
 */
class GrandmaScript(behavior: Actor, flags: UInt) : grandma.GrandmaScript("grandma_patty_cake", behavior, flags.toInt()) {
    var isReady = false
        private set

    override fun initAnimations() {
        if (!isReady) {
            exitHome()
            // Node 0 plus offset (35, 50), snapped exactly, facing 1 (left).
            val route = RouteToNodeTask(0, Vector2(35f, 50f), true)
            route.turn = 1
            route.exact = true
            enqueueCommand(route)
            // isReady turns true only after the route has finished.
            enqueueCallback { isReady = true }
            return
        }
        // Ready: she waits for grandpa until the game's clip has played on her track.
        if (spineActor.trackAnimationNames[0] != PattyCakeAction.CLIP) {
            enqueueWait(100)
            return
        }
        // Leaves through node 2 into the house, then finishes the script.
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeInState())
        enqueueCommand(FinishAction())
    }
}
