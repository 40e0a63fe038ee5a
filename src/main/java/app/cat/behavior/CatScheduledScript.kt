package app.cat.behavior

import app.animal.task.FinishAction
import app.animal.task.VisitTarget
import level.LevelData.LevelType

/**
 * The cat's round on a tap: it comes in on the bench path, visits what is offered there (fresh
 * milk, grandma on her bench), else sits a while, and leaves.
 */
class CatScheduledScript(cat: Cat) : CatBehavior(cat) {
    private var visited = false

    override fun onActivate() {
        hideOnExit = true
        stopMotion()
        level = LevelType.BENCH
        // Always enters on the bench level facing right.
        direction = 2
        enterScene()
    }

    override fun initAnimations() {
        // The first call visits or sits. Every later call walks away and finishes the round.
        if (!visited) {
            visited = true
            val transition = activeTransition
            if (transition != null && transition.isActive()) {
                enqueueCommand(VisitTarget(transition))
            } else {
                startBehavior(SitIdleBehavior(actor))
            }
            return
        }
        walkAway()
        enqueueCommand(FinishAction())
    }
}
