package app.cat.behavior

import actors.Actor
import app.animal.task.FinishAction
import time.TimeUtil

/**
 * The cat by grandma on her bench: it sits, is petted (scene/grandma_pet), and notes the time of
 * the visit, which spaces the next one.
 */
class GrandmaBenchBehavior(actor: Actor) : CatBehavior(actor) {

    override fun onActivate() {
        hideOnExit = false
        // The pose goes to SIT before the petting clips and back to STAND after them.
        enqueueCommand(CatChangePoseScript(CatPose.SIT))
        playAnimation("scene/grandma_pet/start")
        playAnimation("scene/grandma_pet/idle")
        playAnimation("scene/grandma_pet/end")
        enqueueCallback {
            // The time is taken after the end clip has played, so it marks the end of the visit.
            worldModel.catActor.lastBenchTime = TimeUtil.currentTimeMs()
        }
        enqueueCommand(CatChangePoseScript(CatPose.STAND))
        enqueueCommand(FinishAction())
    }
}
