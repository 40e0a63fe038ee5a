package app.animal.task

/** The state of a script with nothing to do: asks the script for more steps and starts them. */
class IdleCommand(private val planNext: Boolean = true) : ActionTask() {
    override val taskName: String get() = "idle"

    override fun update(delta: Float) {
        val queue = script.stateMachine
        // An idle made with planNext = false only starts what is queued and plans nothing.
        if (queue.isEmpty && planNext) script.perform()
        // perform() may finish the script or replace the state, so both are checked before
        // starting the next step.
        if (!queue.isEmpty && !script.isFinished && queue.current === this) queue.startNext()
    }
}
