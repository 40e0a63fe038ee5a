package grandma

import actors.Actor
import app.animal.task.FinishAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask

/**
 * Grandma's test walk: out of the house if she is inside, to the road (node 1), back to the door
 * and into the house.
 */
class GrandmaWalkAway(actor: Actor) : GrandmaScript("grandma_walk_away", actor, 0) {
    /**
     * Nothing to react to; the whole walk is queued in doStart.
     */
    override fun initAnimations() {}

    override fun doStart() {
        super.doStart()
        // An invisible grandma is inside, so she steps out before the route starts.
        if (!spineActor.isVisible) exitHome()
        // The road, then back to the door at node 2.
        enqueueCommand(RouteToNodeTask(1))
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeInState())
        enqueueCommand(FinishAction())
    }
}
