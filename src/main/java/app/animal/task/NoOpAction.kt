package app.animal.task

/** A step that does nothing and finishes at once. */
class NoOpAction : ActionTask() {
    override val taskName: String get() = "noop"

    /**
     * Finishes on its first execute, so it never needs an update.
     */
    override fun execute() {
        finish()
    }
}
