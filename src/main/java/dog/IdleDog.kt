/*
 * Idle dog script that on start chooses, at even odds, between two paths. One plays "walk/start"
 * followed by peeing or shaking off, again at even odds; the other hands over to a SittingDog run
 * as a child. Either way a FinishAction is queued last, and hideOnExit is cleared.
 */
package dog

import actors.Actor
import app.animal.task.FinishAction
import util.RandomUtil
import kotlin.random.Random

class IdleDog(actor: Actor) : DogScript(actor) {
    override fun initAnimations() {}
    private fun queueFinish() {
        enqueueCommand(FinishAction())
    }

    private fun walkIntoIdle() {
        playWalkInto()
    }

    private fun playRandomIdle() {
        playAnimation("walk/start")
        RandomUtil.pickRandom(
            0.5f to { playPeeing(this) },
            0.5f to { playShakesOff(this) }
        )
    }

    private fun playPeeing(dog: IdleDog) {
        dog.playAnimation("idle/peeing")
    }

    private fun playShakesOff(dog: IdleDog) {
        dog.playAnimation("idle/shakes_off")
    }

    private fun playWalkInto() {
        runChild(SittingDog(actor))
    }

    override fun onStart() {
        hideOnExit = false
        if (Random.nextFloat() < 0.5f) {
            playRandomIdle()
            queueFinish()
        } else {
            walkIntoIdle()
            queueFinish()
        }
    }
}
