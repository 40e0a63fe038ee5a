package app.behavior

import app.animal.task.WaitCommand
import app.landscape.head.HeadActor
import app.landscape.script.ActorScript

/**
 * The owner follows the partner with her eyes for a while (and, with BOTH, the partner looks back);
 * the behavior finishes when that time is up.
 */
class FollowBehavior(private val partner: ActorScript, private val owner: ActorScript, private val mode: Mode) : Behavior() {
    override fun onStart() {
        // OWNER and BOTH turn the owner's head. PARTNER and BOTH turn the partner's.
        if (mode != Mode.PARTNER) look(owner, partner)
        if (mode != Mode.OWNER) look(partner, owner)
        // The finish callback sits behind the wait on the owner's queue, so it fires after
        // DURATION_MS of the owner's script time.
        owner.enqueueCommand(WaitCommand(DURATION_MS))
        owner.enqueueCallback { finish() }
    }

    override fun onCancel() {
        // Only the owner's head is reset here; the partner's is left as it is.
        if (mode != Mode.PARTNER) (owner.spineActor as? HeadActor)?.setHeadVariation(HeadActor.HeadVariation.RANDOM)
    }

    private fun look(from: ActorScript, at: ActorScript) {
        (from.spineActor as? HeadActor)?.setHeadVariation(HeadActor.HeadVariation.TARGET, at.spineActor, DURATION_MS)
    }

    companion object {
        const val DURATION_MS = 8000
    }
}
