package app.animal.task

/** Starts (true) or ends (false) walking backward: moves in between keep the actor's facing. */
class BackwardTask(private val on: Boolean) : ActionTask() {
    override fun identifier(): String = "backward($on)"

    override fun execute() {
        // The set is keyed by script. Each step calls finish at once.
        if (on) MoveAction.keepFacing.add(script) else MoveAction.keepFacing.remove(script)
        finish()
    }
}
