package app.behavior

import app.animal.task.AnimationAction
import app.landscape.script.ActorScript

/**
 * Grandpa and grandma play patty-cake: the actors the mode names play the clip together, and the
 * behavior finishes when the owner's clip is done.
 */
class PattyCakeAction(private val owner: ActorScript, private val partner: ActorScript, private val mode: Mode) : Behavior() {
    override fun onStart() {
        if (mode != Mode.PARTNER) owner.enqueueCommand(AnimationAction(CLIP))
        if (mode != Mode.OWNER) partner.enqueueCommand(AnimationAction(CLIP))
        // The finish callback is on the owner's queue. With PARTNER, no clip of this behavior
        // precedes it there, so it does not wait for the partner's clip.
        owner.enqueueCallback { finish() }
    }

    companion object {
        const val CLIP = "patty_cake/patty_cake"
    }
}
