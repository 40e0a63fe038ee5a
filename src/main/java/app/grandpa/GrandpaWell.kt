/*
 * Runs grandpa's trip to the well: he leaves home, walks exactly to node 33, plays the take-water
 * animation in step with the well's own spine animation, then returns to node 2 and goes home. The
 * whole script is queued in doStart, so initAnimations adds nothing. Walking animations are chosen
 * by angle and direction from the "well/" set, with their speed coming from the provider set in
 * init. Leaving and entering home use well-specific animations with fixed blend times.
 */
package app.grandpa

import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.landscape.head.HomeHumanScript
import actors.Actor
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.gl.actor.SpineActor

class GrandpaWell(actor: Actor, flags: Int = 0) : GrandpaBaseScene("grandpa_well", actor, flags) {
    init {
        // Only "well/…walk" animations get walkSpeed times speedScale; every other name gets NaN.
        this.actor.setSpeedProvider { name: String, _: Float ->
            if (name.startsWith("well/") && name.endsWith("walk"))
                this.actor.walkSpeed * this.actor.speedScale
            else
                Float.NaN
        }
    }

    private val wellSpine: SpineObject
        get() = wellActor.spineObject

    /**
     * Looked up by name on each access; the cast throws if "well_spn" is absent or is not a
     * SpineActor.
     */
    private val wellActor
        get() = layer.getChildByName("well_spn") as SpineActor

    override fun getHomeOutAnimation(isOut: Boolean): Pair<String, String> {
        direction = 1
        // require throws IllegalArgumentException when isOut is false, after direction has already
        // been set to 1.
        require(isOut)
        return Pair(if (isOut) "well/home_out" else "", "open_home_out")
    }

    override fun getHomeInAnimation(direction: Int) = Pair("well/home_in_45", "open_home_in_well")

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Leaving home starts with no blend, while entering home blends over 0.25 seconds.
        if (next.endsWith("home_out")) {
            return 0f
        }
        if (next.endsWith("home_in_45")) {
            return 0.25f
        }
        return super.getTransitionDuration(cur, next)
    }

    fun getHomeSide(): Int = 0

    override fun doStart() {
        if (hasFlag(1)) {
            direction = 1
            spawnWithOffset(33)
        } else {
            exitHome(1)
            enqueueCommand(
                RouteToNodeTask(33)
                    .also { task: RouteToNodeTask ->
                        task.exact = (
                            true
                        )
                    }
            )
        }
        enqueueCommand(TakeWaterAction())
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeInState())
        enqueueCommand(FinishAction())
    }

    override fun initAnimations() {
    }

    override fun selectAnimationByAngle(angle: Float, left: Boolean): String {
        // Outside walk mode the base choice stands. Below 20 degrees grandpa walks straight,
        // carrying the full bucket only when heading left with a direction other than 1. At 20
        // degrees or more he walks diagonally; for example, 30 degrees to the right gives
        // "well/diagonal_walk_from_45".
        return if (actor.mode == "walk") {
            "well/walk_empty_bucket".let {
                if (left) {
                    if (angle < 20) {
                        if (direction != 1) "well/walk_full_bucket" else it
                    } else "well/diagonal_walk_45"
                } else {
                    if (angle < 20) it else "well/diagonal_walk_from_45"
                }
            }
        } else {
            super.selectAnimationByAngle(angle, left)
        }
    }

    inner class TakeWaterAction : ActionTask() {
        private val actionName = "takeWater"

        override fun identifier() = actionName

        override fun tick(dt: Float) {
            // keeps the well animation in step with grandpa's
            val track = actor.trackEntries[0]
            val currentTrack = wellSpine.state.getCurrent(0)
            if (track != null && currentTrack != null) {
                currentTrack.trackTime = track.trackTime
            }

            // The action finishes once grandpa's track 0 is empty or complete, even if the well
            // animation is still running.
            if (track == null || track.isComplete) {
                finish()
            }
        }

        override fun start() {
            trackManager.play(0, "well/take_water", false)
            wellSpine.setAnimation(0, "animation", false, false)
            val velocity = swipeTracker.getVelocity()
            // Moves the swipe velocity's first and third components to zero, leaving the others as
            // they are.
            val zero = Vector2(0f)
            velocity.values[0] = zero.values[0]
            velocity.values[2] = zero.values[1]
        }
    }
}
