/*
 * Starts a script on the actor and finishes the task when the script signals completion. The
 * optional onDone callback runs first, and finish is skipped if the actor script has already
 * finished.
 */
package app.animal.task

import app.landscape.script.ActorScript
import scripting.Script

class RunScriptTask(
    private val runScript: Script,
    private val onDone: ((ActorScript) -> Unit)?
) : ActionTask() {
    override val name = "runScript"
    override val taskName: String
        get() = name

    private fun onScriptDone(e: Script.ScriptEvent) {
        onDone?.invoke(actorScript)
        if (!actorScript.isFinished)  finish()
    }

    override fun execute() {
        runScript.onFinishSignal.listen { e: Script.ScriptEvent -> onScriptDone(e) }
        Script.start(actorScript, runScript)
    }
}
