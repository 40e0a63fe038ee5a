/*
 * Animal actor base: construction resets the speed, walk, turn and swipe scales to 1.
 * calcAnimDistance estimates how far a scaled clip carries the actor, and getTransitionSpeed eases
 * between walk and run speed during the two run transition clips.
 */
package app.village.animal

import actors.Actor
import actors.Actor.InertiaMode
import rs.lib.mp.pixi.ActorBody
import rs.lib.mp.spine.SpineObject
import landscape.SceneView

abstract class AnimalActor : Actor {

    constructor(view: SceneView) : this(view, SpineObject(view.renderer()))

    constructor(view: SceneView, body: ActorBody) : super(view, body)

    init {
        setSpeedScale(1f)
        setWalkScale(1f)
        setTurnScale(1f)
        setSwipeScale(1f)
    }

    protected fun calcAnimDistance(animName: String, speed: Float, scale: Float): Float {
        val script = this.script as? AnimalScript ?: return 0f
        // A zero-length scaled clip means the animation lookup failed; half a second is added to
        // the length only after that check.
        val animDuration = spineObject.state.getAnimationDuration(animName) * script.getAnimationSpeed(0, animName)
        check(animDuration > 1e-6f) { "probably animation $animName not found" }
        // Half the speed over the clip length plus half a second: speed 100, length 1 and scale 1
        // give 100 × 0.5 × 1.5 = 75, or 101.25 with inertia.
        var dist = speed * 0.5f * (animDuration + 0.5f) * scale
        if (script.swipeTracker.inertiaMode() == InertiaMode.INERTIA) {
            dist *= 1.35f
        }
        return dist
    }

    override fun getTransitionSpeed(name: String, t: Float): Float {
        val scaledWalkSpeed = baseSpeed * speedFactor
        if (name == "run/walk_run") {
            // Smoothstep t²(3−2t) goes from the scaled walk speed at t=0 to runSpeed at t=1, and
            // is exactly halfway at t=0.5.
            return scaledWalkSpeed + (runSpeed - scaledWalkSpeed) * (t * t * (3 - 2 * t))
        } else if (name == "run/run_walk") {
            return runSpeed + (scaledWalkSpeed - runSpeed) * (t * t * (3 - 2 * t))
        } else {
            return super.getTransitionSpeed(name, t)
        }
    }
}
