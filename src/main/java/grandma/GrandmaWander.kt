package grandma

import actors.Actor
import app.animal.task.FinishAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask

/**
 * Grandma comes out of the house, walks a round of the yard and goes back in after 90 seconds.
 */
class GrandmaWander(actor: Actor, flags: Int = 0) : GrandmaScript("grandma_wander", actor, flags) {
    override fun initAnimations() {
        // Once 90 s have passed she returns to node 2, goes in and finishes.
        if (elapsedSeconds > 90f) {
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeInState())
            enqueueCommand(FinishAction())
        } else {
            // Otherwise another leg: 18 or 34, then 8 or 3, each at even odds.
            enqueueCommand(RouteToNodeTask(if (random.nextBoolean()) 18 else 34))
            enqueueCommand(RouteToNodeTask(if (random.nextBoolean()) 8 else 3))
        }
    }

    override fun doStart() {
        super.doStart()
        // Steps out whether or not she is already visible.
        exitHome()
    }
}
