/*
 * Cow script that, on prepare, stops motion, faces direction 2 and queues a stopping go task that
 * waits a cycle, then a second go task and a wait of 10000.
 */
package app.grandma

import actors.Actor
import app.animal.task.GoTask
import app.animal.task.WaitCommand
import geom.Vector2

class DefaultCowActor(actor: Actor) : CowBaseActor(actor) {

    override fun initAnimations() {
    }

    private fun setupBehaviors() {
        setDirection(2)

        val beforeMoveTask = GoTask(1, Vector2()).apply {
            setStop(true)
            setWaitCycle(true)
        }
        enqueueCommand(beforeMoveTask)
        enqueueCommand(GoTask(21, Vector2()))
        enqueueCommand(WaitCommand(10000))
    }

    override fun onPrepare() {
        stopMotion()
        setupBehaviors()
    }

    override fun onDeactivate() {
    }

    init {
        verbose = true
    }
}
