package app.animal.task

/** With [enabled], turns the actor toward the next queued move's target; then ends. */
class FaceTask(private val enabled: Boolean) : ActionTask() {
    override fun identifier(): String = "face($enabled)"

    override fun execute() {
        // Uses the first MoveAction anywhere in the queue, which need not be the next step.
        val move = script.stateMachine.commands.firstOrNull { it is MoveAction } as? MoveAction
        if (enabled && move != null) {
            val dx = move.resolve(script).data[0] - script.worldPosition.data[0]
            // A zero dx leaves the facing as it is.
            if (dx > 0f) script.direction = 2 else if (dx < 0f) script.direction = 1
        }
        finish()
    }
}
