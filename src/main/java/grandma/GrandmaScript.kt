/*
 * Grandma's shared scene behaviour on top of HomeHumanScript: it picks the home-in and home-out
 * animations and the door animations paired with them, and adjusts transition times, speeds,
 * rotation and head moves. All of these go through a GrandmaTrackScript, built in init and
 * returned as trackManager. On track 0 it hooks the second home-out animation so that some of its
 * events switch grandma's tap input off. onHomeIn starts her animation and the door's together and
 * records both entries in trackSyncs so they stay paired.
 */
package grandma

import actors.Actor
import actors.SpineAnimationData
import anims.HomeAnims
import app.landscape.head.HomeHumanScript
import app.landscape.script.ActorScript
import app.landscape.script.SpineAnimator
import util.Settings
import geom.Vector2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class GrandmaScript(id: String, actor: Actor, priority: Int) :
    HomeHumanScript(id, actor, priority) {
    /**
     * isNext picks homeOut[1], otherwise homeOut[0]. The door animation is the same for both.
     */
    override fun getHomeOutAnimation(isNext: Boolean): Pair<String, String> {
        val anim = HomeAnims.homeOut[if (isNext) 1 else 0]
        return Pair(anim, "grandma/open_home_out")
    }

    override fun onHomeIn(isPlayIdle: Boolean) {
        val anims = getHomeInAnimation()
        setTimeScale(1.0f)
        val entry =
            trackManager.play(
                0,
                anims.first,
                false,
                isPlayIdle
            )
        val doorEntry = worldModel.doorController.playAnimation(anims.second, actorScale)
        // The pair goes into trackSyncs only when both entries started. If either play returned
        // null, the two are left unpaired.
        if ((entry != null) && (doorEntry != null)) {
            trackSyncs.add(Pair(entry, doorEntry))
        }
        worldModel.doorController.setAnimation("idle", 1f, true)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // The second home-out animation and the two hand-carry tracks switch to the next animation
        // with no blend time. Every other pair uses the base duration.
        return if ((cur == HomeAnims.homeOut[1])
            || (cur == "tracks/hand/home_out/hand_carry_right")
            || (cur == "tracks/hand/home_out/hand_carry_left")
        ) {
            0f
        } else {
            super.getTransitionDuration(cur, next)
        }
    }

    override val trackManager: GrandmaTrackScript
        get() {
            return trackScript
        }

    /**
     * Has no initializer. It is assigned in the init block at the end of the class, so
     * trackManager returns it once construction is done.
     */
    private val trackScript: GrandmaTrackScript

    override val actorScale: Float
        get() {
            return Settings.uiScale
        }

    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        // This applies on every track index, not only track 0.
        if (name == "walk/start") {
            return 0.75f
        }
        return super.getAnimationSpeed(trackIndex, name)
    }

    open fun getWalkIdleAnim(walkAnim: String, allowEscalation: Boolean): String? {
        // Any home-out animation rotates to "rotation/0" when escalation is allowed, and to null
        // (no rotation) when it is not. Every other walk animation uses HomeHumanScript's own
        // rotation choice.
        return if (walkAnim in HomeAnims.homeOut) {
            if (allowEscalation) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, allowEscalation)
        }
    }

    /** HomeHumanScript's rotation hook, answered by getWalkIdleAnim, which the grandma scenes override. */
    final override fun getRotationAnimation(walkAnim: String, stepRight: Boolean): String? =
        getWalkIdleAnim(walkAnim, stepRight)

    /** Taps on grandma are taken only while this is on; it goes off as she turns to the door. */
    fun setInteractive(value: Boolean) {
        spineActor.setInteractive(value)
    }

    /** HomeHumanScript's head hook, answered by isBaseAnimAllowed, which the bench scene overrides. */
    final override fun canMoveHead(baseAnim: String): Boolean = isBaseAnimAllowed(baseAnim)

    open fun isBaseAnimAllowed(baseAnim: String): Boolean = super.canMoveHead(baseAnim)

    /** Actors that share grandma's spot (grandpa at the bench): they are kept from overlapping her. */
    protected val allowedActions: MutableList<Actor> get() = pairedActors

    /** Walk pace by level: 2 is grandma's walk speed, 1 half of it. */
    protected fun setSpeed(level: Int) {
        // The integer level scales the float walk speed. For example, walkSpeed 3 and level 1
        // gives 1.5, and level 0 stops her.
        speed = spineActor.walkSpeed() * level / 2f
    }

    /**
     * toUInt keeps the bit pattern, so a negative flag becomes a large unsigned value before the
     * base check.
     */
    protected fun hasFlag(flag: Int) = hasFlag(flag.toUInt())

    /**
     * The type argument is ignored. It always returns homeIn[0] with the "grandma/open_home_in"
     * door animation.
     */
    override fun getHomeInAnimation(type: Int): Pair<String, String> {
        val anim = HomeAnims.homeIn[0]
        return Pair(anim, "grandma/open_home_in")
    }

    inner class GrandmaTrackScript(script: ActorScript) : SpineAnimator(script) {
        override fun playEntry(trackIndex: Int, data: SpineAnimationData): SpineTrackEntry? {
            val entry = super.playEntry(trackIndex, data)
            // Only track 0 entries of the second home-out animation get the listener. All other
            // entries come back unchanged.
            if ((trackIndex == 0 && (data.name == HomeAnims.homeOut[1])) && (entry != null)) {
                val owner = this@GrandmaScript
                // The listener's own trackIndex shadows the method parameter. Any event on track 2
                // disables interaction, but on track 5 only a "flip" event does.
                entry.setListener { state: SpineAnimationState, trackIndex: Int, e: SpineTrackEntry, eventName: String ->
                    when (trackIndex) {
                        2 -> {
                            owner.setInteractive(false)
                        }

                        5 -> {
                            if (eventName == "flip") {
                                owner.setInteractive(false)
                            }
                        }
                    }
                    Unit
                }
            }
            return entry
        }
    }

    init {
        // Passing this lets the inner track script call back into this script's hooks.
        trackScript = GrandmaTrackScript(this)
    }
}
