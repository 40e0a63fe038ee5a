package app.animal.task

import app.landscape.script.ActorScript
import scripting.Script

class RunScriptTask(
    private val script: Script,
    private val onDone: ((ActorScript) -> Unit)?
) : ActionTask() {
    private val name = "runScript"
    override val taskName: String
        get() = name

    private fun onScriptDone(e: Script.ScriptEvent) {
        onDone?.invoke(actorScript)
        // No finish when a stop was requested, so the task stays unfinished after a stop; onDone
        // still runs first.
        if (!actorScript.stopRequested)  finish()
    }

    override fun execute() {
        // Listener is attached before start so a script that ends at once is still caught.
        script.events.listen { e -> onScriptDone(e) }
        Script.start(actorScript, script)
    }
}
