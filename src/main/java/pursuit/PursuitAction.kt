package pursuit

import app.animal.task.GoTask
import app.animal.task.SetModeTask
import app.behavior.Behavior
import app.cat.behavior.FishingCatBehavior
import app.landscape.script.ActorScript

/** The pursuer runs after the actor of [target], to where that actor stands now, then walks on. */
class PursuitAction(private val pursuer: FishingCatBehavior, private val target: ActorScript) : Behavior() {

    override fun onStart() {
        pursuer.enqueueCommand(SetModeTask("run"))
        // The target's position is read once, here; if its actor moves later, the pursuer still
        // goes to this spot.
        pursuer.enqueueCommand(GoTask(target.worldPosition))
        pursuer.enqueueCommand(SetModeTask("walk"))
        // Queued last, so the behaviour finishes only after the walk mode is set.
        pursuer.enqueueCallback { finish() }
    }
}
