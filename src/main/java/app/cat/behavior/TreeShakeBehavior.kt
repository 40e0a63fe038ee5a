package app.cat.behavior

import actors.Actor
import app.animal.task.FinishAction
import app.event.ActionQueue

/**
 * The cat under the tree shakes it; "tree_shake" stays on the action board while it does, so no
 * second shake starts meanwhile.
 */
class TreeShakeBehavior(actor: Actor) : CatBehavior(actor) {

    override fun onActivate() {
        hideOnExit = false
        enqueueCallback {
            // Pushed inside a callback so the board shows "tree_shake" only once the queue reaches
            // it. isBlocking keeps it there.
            actionQueue.push(ActionQueue.Action("tree_shake", this, isBlocking = true))
        }
        playAnimation("scene/tree/shake")
        enqueueCallback {
            actionQueue.remove("tree_shake")
        }
        enqueueCommand(FinishAction())
    }

    override fun onDeactivate() {
        // Also removes the entry when the behavior is deactivated before the closing callback has
        // run.
        actionQueue.remove("tree_shake")
    }
}
