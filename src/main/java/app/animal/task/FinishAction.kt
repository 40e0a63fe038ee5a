package app.animal.task

/** Ends the owning script when reached in the queue. */
class FinishAction : ActionTask() {
    override val taskName: String get() = "finish"

    override fun execute() {
        // This step never calls its own finish, so it never hands the queue on to a later step.
        script.finish()
    }
}
