/*
 * Dog script that queues the digging animation and then a random 0–999 ms wait, and on start shows
 * the body and runs the tail-wagging overlay on track 1 alongside.
 */
package dog

import actors.Actor
import app.animal.task.AnimationAction
import app.animal.task.WaitCommand
import kotlin.random.Random

class DiggingDog(actor: Actor) : DogScript(actor) {
    override fun initAnimations() {
        enqueueCommand(AnimationAction("idle/digs", true))
        enqueueCommand(WaitCommand(Random.nextInt(1000)))
    }

    override fun onStart() {
        playTrack(1)
        body.isVisible = true
    }

    /** Starts the tail overlay on [track] (1), wagging while the dog digs. */
    private fun playTrack(track: Int) {
        trackManager.play(track, "idle/tracks/tail_happy", true)
    }
}
