/*
 * Runs one pass of grandma serving or taking in the milk bowl, with mode choosing the "bowl_milk/"
 * animation. doStart claims the world's drink controller and queues the whole command chain, and
 * doFinish releases the controller. MilkBowlAction places her at the bowl, plays the animation,
 * switches her pseudo depth during part of it, and drives the drink controller and the door
 * animation.
 */
package grandma

import actors.Actor
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.IdleCommand
import app.animal.task.NoOpAction
import app.landscape.head.HomeHumanScript
import app.landscape.script.DrinkController
import app.landscape.script.VillageLandscape
import rs.core.log
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class GrandmaMilkBowlServe
constructor(val mode: String, actor: Actor) : GrandmaScript("grandma_milk_bowl_serve", actor, 0) {

    companion object

    // Read on every access, so it always reflects the world model's current drink controller.
    private val drinkController : DrinkController
        get() = this.worldModel.drinkController

    // Releasing the controller lets a later serve pass the active check in doStart.
    override fun doFinish() {
        log("ScriptGrandmaMilkBowlServe.doFinish()")
        (this.drinkController).setActive(false)
        super.doFinish()
    }

    // Left empty because doStart queues every command once.
    override fun initAnimations() {}

    override fun doStart() {
        // Only one serve may drive the controller at a time; a second start throws.
        check(!this.drinkController.isActive())
        (this.drinkController).setActive(true)
        log("ScriptGrandmaMilkBowlServe.doStart()")
        this.drinkController.start()
        // Command order: no-op, SpawnState, the bowl animation, then finish.
        this.enqueueCommand(NoOpAction())
        this.enqueueCommand(SpawnState())
        this.enqueueCommand(MilkBowlAction())
        this.enqueueCommand(FinishAction())
        super.doStart()
    }

    inner class MilkBowlAction
    constructor() : ActionTask() {
        // The task name carries the mode, e.g. "home_milk_bowl_take_out".
        override val taskName = "home_milk_bowl_" + this@GrandmaMilkBowlServe.mode

        override fun update(dt: Float) {
            // With nothing on track 0, the frame is skipped.
            val currentTrack = this@GrandmaMilkBowlServe.spine.state.getCurrent(0) ?: return
            // The fraction of the track played, wrapped into 0..1; e.g. 1.4 of a 2.0 duration
            // gives 0.7.
            val progress = currentTrack.getTrackTime() / currentTrack.getTrackDuration() % 1.0f
            // The window starts at 0.6 for take_out and 0.4 otherwise and ends at 0.8. At 0.7 both
            // modes take the bowl's pseudo-Z, and at 0.5 only other modes do. Outside the window
            // it returns to NaN, and the NaN checks make each change happen once per crossing.
            if (progress > (if (this@GrandmaMilkBowlServe.mode == "take_out") 0.6f else 0.4f) && progress < 0.8f) {
                if (this@GrandmaMilkBowlServe.actor.getPseudoZ().isNaN())
                    this@GrandmaMilkBowlServe.actor.setPseudoZ(VillageLandscape.getMilkBowlPseudoZ())
            } else if (!this@GrandmaMilkBowlServe.actor.getPseudoZ().isNaN())
                    this@GrandmaMilkBowlServe.actor.setPseudoZ(Float.NaN)
        }

        override fun start() {
            this@GrandmaMilkBowlServe.setDirection(2)
            // She is placed at world x 0, one unit beyond the bowl's world z, and made visible.
            this@GrandmaMilkBowlServe.actor.setWorldX(0.0f)
            this@GrandmaMilkBowlServe.actor.setWorldZ(VillageLandscape.getMilkBowlWorldZ() + 1.0f)
            this@GrandmaMilkBowlServe.actor.setVisible(true)
            // A null track entry throws IllegalStateException.
            val entry = this@GrandmaMilkBowlServe.trackManager.play(0, "bowl_milk/" + this@GrandmaMilkBowlServe.mode, false, false)
                    ?: throw IllegalStateException("Required value was null.")
            entry.setListener { animationState: SpineAnimationState, eventType: Int, trackEntry: SpineTrackEntry, name: String ->
                when (eventType) {
                    3 -> this@GrandmaMilkBowlServe.setState(IdleCommand())
                    5 -> {
                        // The "on" event of take_out opens the controller; the "off" event of
                        // take_in restores the milk attachment and closes it.
                        if ((this@GrandmaMilkBowlServe.mode) == "take_out" && name == "on") {
                            this@GrandmaMilkBowlServe.drinkController.open()
                        }
                        if ((this@GrandmaMilkBowlServe.mode) == "take_in" && name == "off") {
                            (this@GrandmaMilkBowlServe.getActor()).getSpineObject().setAttachment("milk", "milk")
                            this@GrandmaMilkBowlServe.drinkController.close()
                        }
                    }
                }
            }
            // The door animates in step with her, using the same actor scale.
            this@GrandmaMilkBowlServe.worldModel.doorController.playAnimation("grandma/" + this@GrandmaMilkBowlServe.mode, this@GrandmaMilkBowlServe.actorScale)
            this@GrandmaMilkBowlServe.worldModel.doorController.setAnimation("idle", this@GrandmaMilkBowlServe.actorScale, true)
        }
    }

}
