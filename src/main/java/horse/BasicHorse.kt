/*
 * Holds a horse in place: preparing it halts motion, sets direction 2 and queues one exact,
 * stopping GoTask with id 21.
 */
package horse

import actors.Actor
import geom.Vector2
import app.animal.task.GoTask

class BasicHorse(actor: Actor) : HorseBase(actor) {
    init {
        verbose = true
    }

    private fun setupIdle() {
        setDirection(2)
        val q = GoTask(21, Vector2())
        q.setStop(true)
        q.setExact(true)
        enqueueCommand(q)
    }

    override fun onDeactivate() {
    }

    override fun initAnimations() {
    }

    override fun onPrepare() {
        // Motion is halted before the idle task is queued.
        this.stopMotion()
        setupIdle()
    }
}
