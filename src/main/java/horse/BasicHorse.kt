package horse

import actors.Actor
import geom.Vector2
import app.animal.task.GoTask

class BasicHorse(actor: Actor) : HorseBase(actor) {
    init {
        setVerbose(true)
    }

    private fun setupIdle() {
        // Idle setup: fixed track and facing, then one exact GoTask to node 21 that stops on
        // arrival.
        setTrack(1)
        setDirection(2)
        val q = GoTask(21, Vector2())
        q.stop = true
        q.setExact(true)
        enqueueCommand(q)
    }

    override fun onStop() {
    }

    override fun initAnimations() {
    }

    override fun onInit() {
        // Motion is halted before the idle command is queued so that no earlier movement carries
        // over.
        this.stopMotion()
        setupIdle()
    }
}
