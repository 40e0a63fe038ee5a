package app.animal.task

/** Stands still; with [hold] it stays until another step is queued, else it ends at once. */
class StayTask(private val hold: Boolean) : ActionTask() {
    override fun identifier(): String = "stay($hold)"

    override fun onStart() {
        script.stopMotion()
        if (!hold) finish()
    }

    override fun update(delta: Float) {
        // With hold it ends only once the state machine holds another step.
        if (!script.stateMachine.isEmpty) endTask()
    }
}
