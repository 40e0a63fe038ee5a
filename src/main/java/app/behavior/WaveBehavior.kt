package app.behavior

import app.animal.task.AnimationAction
import app.landscape.script.ActorScript

/**
 * Grandma on the bench and grandpa wave to each other: the actors the mode names play the wave
 * clip, and the behavior finishes when the owner's clip is done.
 */
class WaveBehavior(private val partner: ActorScript, private val owner: ActorScript, private val mode: Mode) : Behavior() {
    override fun onStart() {
        if (mode != Mode.PARTNER) owner.enqueueCommand(AnimationAction(OWNER_CLIP))
        if (mode != Mode.OWNER) partner.enqueueCommand(AnimationAction(PARTNER_CLIP))
        // The two actors play different clips: the owner's is "bench/wave". With PARTNER, finish
        // does not wait for the partner's clip.
        owner.enqueueCallback { finish() }
    }

    companion object {
        const val OWNER_CLIP = "bench/wave"
        const val PARTNER_CLIP = "wave"
    }
}
