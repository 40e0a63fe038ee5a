package app.landscape.script

import app.animal.task.FinishAction
import scripting.Script

/**
 * Script that queues a FinishAction for the actor and then finishes.
 */
class WalkScript(script: ActorScript) : BaseScript(script) {

    init {
        // Clears the inherited default segments so this script accepts none.
        segments = arrayOf()
    }

    override fun createCommand(): Script {
        return object : Script() {
            /**
             * Finishes at once; the queued FinishAction does the work afterwards.
             */
            override fun doStart() {
                val triggerAction = FinishAction()
                script.enqueueCommand(triggerAction)
                finish()
            }
        }
    }
}
