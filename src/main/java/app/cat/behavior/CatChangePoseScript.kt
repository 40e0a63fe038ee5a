/*
 * Changes the cat's pose by comparing the current and target poses in CatPose's order. It inserts
 * the needed transition clips at the front of the owning script's state machine, then a callback
 * that records the new pose, and finishes itself at once. Going up, STAND to LIE_BACK queues
 * sit/start, sit_to_rest, rest_to_back. Going down, LIE_REST to STAND queues rest_to_sit, sit/end.
 */
package app.cat.behavior

import app.animal.task.ActionTask
import app.animal.task.AnimationAction
import app.animal.task.CallbackCommand

class CatChangePoseScript (private val targetPose: CatPose) : ActionTask() {
    val cat: Cat get() = script.actor as Cat

    override fun describe(): String {
        return "CatChangePose"
    }

    override fun execute() {
        val currentPose = cat.pose
        if (currentPose === targetPose) {
            finish()
            return
        }
        val list = ArrayList<ActionTask>()
        if (currentPose < targetPose) {
            if (currentPose === CatPose.STAND) {
                list.add(AnimationAction("sit/start"))
            }
            if (currentPose <= CatPose.SIT && targetPose >= CatPose.LIE_REST) {
                list.add(AnimationAction("lie/rest/sit_to_rest"))
            }
            if (currentPose <= CatPose.LIE_REST && targetPose === CatPose.LIE_BACK) {
                list.add(AnimationAction("lie/back/rest_to_back"))
            }
        } else if (currentPose > targetPose) {
            if (currentPose === CatPose.LIE_BACK && targetPose <= CatPose.LIE_REST) {
                list.add(AnimationAction("lie/back/back_to_rest"))
            }
            if (currentPose >= CatPose.LIE_REST && targetPose <= CatPose.SIT) {
                list.add(AnimationAction("lie/rest/rest_to_sit"))
            }
            if (currentPose >= CatPose.SIT && targetPose === CatPose.STAND) {
                list.add(AnimationAction("sit/end"))
            }
        }
        // The pose is written only after the queued clips have played, so cat.pose never runs
        // ahead of the animation.
        list.add(CallbackCommand { cat.pose = targetPose })
        val queue = script.stateMachine
        // Inserting at index 0 runs these steps before any task already queued.
        queue.insertAll(0, list)
        finish()
    }
}
