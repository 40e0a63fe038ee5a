package app.cat.behavior

import app.animal.task.GoTask
import app.animal.task.VisitTarget
import level.LevelData.LevelType

/**
 * The cat's idle round after each wait: it walks onto a random level of the village from off-screen,
 * then goes on to a turn target (changing level), visits what the level offers (milk bowl,
 * grandma's bench, the tree, the backyard) or wanders and leaves; leaving ends the round.
 */
class CatIdleScript(cat: Cat) : CatBehavior(cat) {

    override fun onActivate() {
        hideOnExit = true
        stopMotion()
        // UNDEF levels are never picked. If no other level exists, random on the empty list throws
        // NoSuchElementException.
        level = pathfinder.levels.map { it.type }.filter { it != LevelType.UNDEF }.random(random)
        // 1 faces left, 2 faces right, picked evenly.
        direction = if (random.nextBoolean()) 1 else 2
        enterScene()
    }

    override fun initAnimations() {
        val turn = pickRandomTurnTarget()
        if (turn != null) {
            enqueueCommand(GoTask(turn.getTargetPoint(this)))
            // Turns to the first segment whose kind is valid; first throws when none is valid.
            turnToDirection(turn.segments.first { util.MathUtils.isValid(it.kind) }.kind)
            return
        }
        // A turn target wins over any active transition. Wandering is the last choice.
        val transition = activeTransition
        if (transition != null && transition.isActive()) {
            enqueueCommand(VisitTarget(transition))
            return
        }
        chooseNextAction()
    }
}
