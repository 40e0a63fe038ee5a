package app.animal.task

/** Starts (true) or stops (false) the looking-around clip on track 1, then ends. */
class LookTask(private val on: Boolean) : ActionTask() {
    override fun identifier(): String = "look($on)"

    override fun execute() {
        if (on) {
            script.trackManager.play(1, "look", true)
        } else {
            // Fades track 1 out over 0.2 s instead of cutting it.
            script.spine.state.setEmptyAnimation(1, 0.2f)
        }
        finish()
    }
}
