/*
 * Sitting dog that IdleDog runs as a child: on start it plays "sit/start", then a random series of
 * sit idles, ear scratches or howls, then "sit/end" and a FinishAction.
 */
package dog

import actors.Actor
import app.animal.task.FinishAction
import util.RandomUtil
import kotlin.random.Random
import names.NameList

class SittingDog(actor: Actor) : DogScript(actor) {
    override fun onInit() {
    }

    private fun playSitIdle(dog: SittingDog) {
        dog.playAnimation(RandomUtil.randomElement(sitIdleNames))
    }

    private fun playScratch(dog: SittingDog) {
        dog.playAnimation("idle/scratching_behind_the_ear")
    }

    private fun queueRandomTask(dog: SittingDog) {
        // Howls 1 or 2 times, since nextInt(1, 3) excludes 3.
        dog.enqueueCommand(dog.HowlState(Random.nextInt(1, 3)))
    }

    companion object {
        private val sitIdleNames = NameList.build("sit/idle_", 5, 1)

    }

    override fun initAnimations() {
    }

    override fun onStart() {
        hideOnExit = false
        playAnimation("sit/start")
        // Runs at most 10 rounds, each passing weights 0.6, 0.1 and 0.1 to pickRandom. After each
        // round a coin flip ends the loop, so one round always runs, a second runs with
        // probability 0.5 and a third with 0.25.
        for (i in 0 until 10) {
            RandomUtil.pickRandom(
                0.6f to { playSitIdle(this) },
                0.1f to { playScratch(this) },
                0.1f to { queueRandomTask(this) }
            )
            if (Random.nextFloat() < 0.5f) break
        }
        playAnimation("sit/end")
        enqueueCommand(FinishAction())
    }

}
