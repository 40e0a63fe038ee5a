/*
 * Base script for cow behaviours: it speeds up swipe tracking, chooses cross-fade times between
 * clips, marks the pivot on mobile or in debug, and offers MooTask, which plays a moo clip on
 * track 0 and loads a matching sound when the clip's snd event fires.
 */
package app.grandma

import actors.Actor
import actors.SpineAnimationData
import app.animal.task.ActionTask
import app.village.animal.AnimalScript
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import util.Settings
import util.pickRandom

abstract class CowBaseActor(actor: Actor) : AnimalScript("cow", actor) {
    init {
        swipeTracker.setSpeedFactor(4f)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // The first matching rule wins, so walk/default to walk/turn fades in 0.2, not the 0.35 of
        // the general walk/turn rule, and any change into or out of grass pinching takes 0.8.
        return when {
            cur == "walk/default" && next == "walk/turn" -> 0.2f
            cur == "walk/default" && next == "walk/end" -> 0.1f
            cur == CowActor.animationNames[2] || next == CowActor.animationNames[2] -> .8f
            cur == "walk/default" && next.startsWith("idle/") -> 0.25f
            next == CowActor.animationNames[0] -> 0.2f
            next == "walk/turn" -> 0.35f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    override fun prepare() {
        super.prepare()
        if (Settings.isMobile() || spineActor.isDebug()) {
            actor.spineObject.setAttachment("pivot", "spot_red")
        }
    }

    inner class MooTask(private val animName: String) : ActionTask() {
        override fun describe(): String {
            return "moo"
        }

        override fun update(dt: Float) {
            // Advances track 0 by dt.
            updateTrack(0, dt)
        }

        public override fun start() {
            val entry = trackManager.playEntry(0, SpineAnimationData(animName, false))
            if (entry != null) {
                entry.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                    if (type == 5 && eventName == "snd") {
                        val sound = if (
                            animName == "idle/moo_1")
                            pickRandom(arrayOf("moo-01", "moo-03", "moo-04")) else "moo-02"
                        soundPlayer.loadSound("core/$sound")
                    }
                }
            }
        }
    }
}
