/*
 * Makes the actor visible and switches its movement mode. walk and run call dedicated start
 * methods, and any other string is passed on as a gait name; the task then finishes at once.
 */
package app.animal.task

class SetModeTask(private val mode: String) : ActionTask() {
    private val description: String = "setMode($mode)"

    override val taskName: String
        get() = description

    override fun execute() {
        actorScript.spineActor.isVisible = true
        if (mode.equals("walk")) {
            actorScript.startWalking()
        } else if (mode.equals("run")) {
            actorScript.startRunning()
        } else {
            actorScript.spineActor.setGait(mode)
        }
        finish()
    }
}
