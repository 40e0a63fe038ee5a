/*
 * Sitting dog that stops, queues "sit/default", and then queues a single howl and a random 0–999
 * ms wait.
 */
package dog

import actors.Actor
import app.animal.task.AnimationAction
import app.animal.task.WaitCommand
import kotlin.random.Random

class SitDog(actor: Actor) : DogScript(actor) {
    override fun initAnimations() {
        enqueueCommand(HowlState(0))
        enqueueCommand(WaitCommand(Random.nextInt(1000)))
    }

    override fun onStart() {
        stopMotion()
        enqueueCommand(AnimationAction("sit/default"))
    }
}
