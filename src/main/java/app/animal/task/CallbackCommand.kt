package app.animal.task

/** Calls [callback] with the owning script when reached in the queue, then finishes. */
class CallbackCommand(private val callback: (Any?) -> Unit) : ActionTask() {
    override val taskName: String get() = "callback"

    override fun execute() {
        // The callback receives the owning script, not this step.
        callback(script)
        finish()
    }
}
