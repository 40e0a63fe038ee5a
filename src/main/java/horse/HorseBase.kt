/*
 * Shared base for horse scripts: it casts spineActor to Horse once, raises the swipe tracker's
 * speed factor and supplies blend times between named animations. Its inner ActionTask states each
 * play one clip on a track manager track and advance that track on every update, while the walk
 * steps also refresh the horse's track 2. Subclasses use the grid setter to pick a path network
 * and the skeleton loader to load extra actors.
 */
package horse

import actors.Actor
import app.village.animal.AnimalScript
import app.animal.task.ActionTask
import util.Settings
import navigation.NavGrid

abstract class HorseBase(actor: Actor) : AnimalScript("horse", actor, 0, null) {
    protected val horse: Horse

    init {
        // Throws ClassCastException if spineActor is not a Horse.
        horse = spineActor as Horse
        this.swipeTracker.setSpeedFactor(4f)
    }

    /**
     * The first matching rule wins, so order matters: walk/default to walk/turn gives 0.2 from the
     * first check, not the later 0.35 for any walk/turn. Pairs that match no rule fall back to the
     * superclass.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") return 0.2f
        if (cur == "walk/default" && next == "walk/end") return 0.1f
        if (cur == Horse.animations[2] || next == Horse.animations[2]) return 0.8f
        if (cur == "walk/default" && next.startsWith("tracks/")) return 0.25f
        if (cur == "run/default" && next == "run/turn") return 0.5f
        if (cur == "run/default" && next == "run/end") return 0.25f
        if (cur == "run/end" && next == Horse.animations[0]) return 0.4f
        if (next == Horse.animations[0]) return 0.2f
        if (next == Horse.animations[3]) return 0.2f
        if (next == "walk/turn") return 0.35f
        return super.getTransitionDuration(cur, next)
    }

    override fun prepare() {
        super.prepare()
        // Either the global debug setting or a debug actor shows a red spot attachment on the
        // pivot slot.
        if (Settings.isDebug() || spineActor.isDebug()) {
            spineActor.spineObject.setAttachment("pivot", "spot_red")
        }
    }

    /**
     * Stops on the pasture with the head raised
     */
    inner class PastureStopState : ActionTask() {
        override fun update(dt: Float) {
            updateTrack(2, dt)
        }

        override val name: String = "walk_pasture_stop"

        override fun start() {
            trackManager.play(2, "tracks/head_up", false)
        }
    }



    inner class FirstStepState : ActionTask() {
        override fun update(dt: Float) {
            updateTrack(0, dt)
            // Each walk step moves its clip on track 0 and also refreshes the horse's own track 2.
            horse.updateTracks(2)
        }

        override val name: String = "walk_step1"

        override fun start() {
            actor.isVisible = true
            trackManager.play(0, Horse.animations[0], false)
            // FirstStepState restarts the timer of track 2; SecondStepState leaves it running.
            horse.resetTimer(2)
        }
    }

    inner class SecondStepState : ActionTask() {
        override fun update(dt: Float) {
            updateTrack(0, dt)
            horse.updateTracks(2)
        }

        override val name: String = "walk_step2"

        override fun start() {
            actor.isVisible = true
            trackManager.play(0, Horse.animations[1], false)
        }
    }

    @JvmName("usePathGrid")
    protected fun setPathGrid(grid: NavGrid) {
        pathGrid = grid
    }

    protected fun createSkeleton(atlasName: String, skeletonName: String, defAnimation: String, scale: Float, onLoaded: (Actor) -> Unit) =
        loadSkeletonFromAtlas(atlasName, skeletonName, defAnimation, scale, onLoaded)

    companion object


}
