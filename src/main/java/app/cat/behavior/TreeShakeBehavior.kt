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
            actionQueue.post(ActionQueue.Action("tree_shake", this, isBlocking = true))
        }
        playAnimation("scene/tree/shake")
        enqueueCallback {
            actionQueue.cancel("tree_shake")
        }
        enqueueCommand(FinishAction())
    }

    override fun onDeactivate() {
        actionQueue.cancel("tree_shake")
    }
}
