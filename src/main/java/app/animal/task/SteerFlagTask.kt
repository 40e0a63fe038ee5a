package app.animal.task

/** Opens (true) or closes (false) the bracket in which moves keep the facing set by a steer. */
class SteerFlagTask(private val on: Boolean) : ActionTask() {
    override fun identifier(): String = "steerFlag($on)"

    override fun execute() {
        // Adding an opened script again, or removing an absent one, leaves the set unchanged.
        if (on) MoveAction.keepFacing.add(script) else MoveAction.keepFacing.remove(script)
        finish()
    }
}
