/*
 * Seated music dog: on start it plays "sit/start" and queues AllowHeadState(false). While
 * "music_play" is queued, its steps then wait a random 0–5000 ms and howl once; otherwise they
 * play "sit/end" and finish.
 */
package dog

import actors.Actor
import app.animal.task.FinishAction
import kotlin.random.nextLong

class MusicSitDog(actor: Actor) : DogScript(actor) {
    init {
        hideOnExit = false
    }

    override fun initAnimations() {
        if (actionQueue.contains("music_play")) {
            enqueueWait(random.nextLong(LongRange(0L, 5000L)))
            enqueueCommand(HowlState(0))
        } else {
            playAnimation("sit/end")
            enqueueCommand(FinishAction())
        }
    }

    override fun onStart() {
        playAnimation("sit/start")
        enqueueCommand(AllowHeadState(false))
    }
}
