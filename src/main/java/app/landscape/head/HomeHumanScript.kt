/*
 * An abstract actor script that drives a human figure through walking, turning around and going
 * into and out of a house door, built on ActorScript's track and transition machinery. Subclasses
 * choose the home-in and home-out clips and decide what arriving home does. The nested HumanState
 * tasks are queued as commands and act on whichever script runs them. The overrides choose mix
 * times, bridging clips such as walk/0_to_45 and the body angle along them, and runThen turns the
 * figure with rotation clips on track 0. Track 0 holds the body clip, tracks 1 and 2 the two hand
 * clips, and tracks 3 and 4 are emptied whenever the body clip forbids head movement.
 */
package app.landscape.head

import app.animal.task.ActionTask
import app.animal.task.IdleCommand
import app.animal.task.NoOpAction
import app.animation.AnimationNames
import app.core.Direction
import util.Settings
import actors.Actor
import actors.SpineAnimationData
import app.landscape.head.HeadActor.HeadVariation
import app.landscape.house.HomeOutAnimations
import animations.HumanAnimations
import app.landscape.light.applyDistanceToColorTransform
import app.landscape.script.ActorScript
import app.landscape.script.NewYearLandscape
import util.RandomUtil
import rs.core.info
import rs.core.severe
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

abstract class HomeHumanScript: ActorScript {

    /**
     * Track-0 time, in the clip's time units, after which HomeInState sets the figure's pseudo
     * depth to one more than the door's.
     */
    protected var homeInThreshold = 1f
    /**
     * Track-0 time into the home-out clip after which HomeOutState pins worldZ to the door and
     * clears pseudoZ to NaN.
     */
    protected var homeOutThreshold = 1f
    /**
     * HomeOutState finishes once track time passes the clip duration minus this margin; with the
     * default 0.1 and a 2-unit clip, that is past 1.9.
     */
    protected var homeOutEndOffset = 0.1f

    /**
     * Multiplies the speed of the angled walk bridges in getAnimationSpeed and the time scale of
     * rotation clips in playRotation; it starts at 1 and this class never assigns it.
     */
    private var speedBonus = 1f

    /**
     * Filled only when the head has walk turns, and empty otherwise; runTransitionAnimations
     * checks the clip on track 0 against this list.
     */
    val walkTurnAnims = if (head().hasWalkTurns())
        listOf(
        "walk/0_to_45",
        "walk/0_to_from_45",
        "walk/0_to_90",
        "walk/0_to_from_90",
        "walk/45_to_0",
        "walk/45_to_90",
        "walk/90_to_0",
        "walk/90_to_45",
        "walk/from_45_to_0",
        "walk/from_45_to_from_90",
        "walk/from_90_to_0",
        "walk/from_90_to_from_45",
        ) else emptyList()

    /**
     * Kotlin runs initializers in declaration order, so this runs after walkTurnAnims is set but
     * before pairedActors and scriptTimeScale below get their values.
     */
    init {
        startWalking()
    }

    /**
     * Other actors that updateTimeline pushes away from this one along x when both stand at nearly
     * the same worldZ.
     */
    protected val pairedActors = ArrayList<Actor>()

    /**
     * The base constructor takes the flags as an unsigned value, so the Int is converted here.
     */
    constructor(id: String, actor: Actor, flags: Int) : super(id, actor, flags.toUInt())

    /** The actor this script drives, as the display tree knows it. */
    val rsActor: Actor
        get() = spineActor

    private var scriptTimeScale = 1f

    /** The time scale the scene plays its clips and the door's at. */
    open fun getTimeScale(): Float = scriptTimeScale

    fun setTimeScale(value: Float) {
        scriptTimeScale = value
    }

    /** True while a clip must play to its end: then transitions get no mix. */
    open fun getWaitForAnimation(): Boolean = false

    /** The straight-walk clips; the walk turns lead from them to the angled walks. */
    protected fun getWalkAnimationNames(): Set<String> = setOf(
        "walk/turn", "walk/start", "walk/stop", "walk/end", "walk/finish", "walk/stay",
        "stand", "walk/default", "walk/0", "rotation/0"
    )

    /** The folder of a clip ("walk" for "walk/45"), or null for a clip without one. */
    open fun getAnimationGroup(name: String): String? =
        name.substringBeforeLast('/', "").ifEmpty { null }

    /** The mix from the clip on the head track (3) to [name]. */
    fun getMixDuration(name: String): Float = getTransitionDuration(getActor().getTrackAnimationNames()[3], name)

    /** The tracks of the script's skeleton, by the names this class plays them with. */
    protected fun getTracks() = Tracks()

    /**
     * Thin wrappers over trackManager, so the states can start or stop a clip on a track by index.
     */
    inner class Tracks {
        fun setAnimation(trackIndex: Int, data: SpineAnimationData): SpineTrackEntry? =
            trackManager.playEntry(trackIndex, data)

        fun setEmptyAnimation(trackIndex: Int, mix: Float) = trackManager.stop(trackIndex, mix)
    }

    private fun spawn() = spawnWithOffset(2)

    /**
     * Base of the home states. They are built without a script (`HomeHumanScript.HomeInState()`)
     * and reach the script they are attached to through these members.
     */
    abstract class HumanState : ActionTask() {
        // A state attached to a script that is not a HomeHumanScript throws ClassCastException on
        // the first access through this cast.
        protected val home: HomeHumanScript
            get() = script as HomeHumanScript
        protected val rsActor: Actor
            get() = home.rsActor
        protected val homeInThreshold: Float
            get() = home.homeInThreshold
        protected val homeOutThreshold: Float
            get() = home.homeOutThreshold
        protected val homeOutEndOffset: Float
            get() = home.homeOutEndOffset
        protected val pathGrid
            get() = home.pathGrid
        protected val worldModel
            get() = home.worldModel
        protected val landscapeView
            get() = home.landscapeView

        protected fun getActor() = home.getActor()
        protected fun getDirection(): Int = home.direction
        protected fun setDirection(direction: Int) {
            home.direction = direction
        }
        protected fun spawn() = home.spawn()
        protected fun getTracks() = home.getTracks()
        protected fun getTimeScale(): Float = home.getTimeScale()
        protected fun getHomeOutAnimation(isRandom: Boolean) = home.getHomeOutAnimation(isRandom)
        protected fun getHomeInAnimation() = home.getHomeInAnimation()
        protected fun setState(v: ActionTask) = home.setState(v)
        protected fun startWalking() = home.startWalking()
        protected fun runThen(stepRight: Boolean, nextAnim: String, lambda: () -> Unit) = home.runThen(stepRight, nextAnim, lambda)
        protected fun onHomeIn() = home.onHomeIn()
    }

    /**
     * The four steps run in queue order: hide the figure, run a no-op command, spawn, then play
     * the exit. HomeOutState.onStart makes the figure visible again only after it has been placed
     * at the door. A scheme of 1 picks a random home-out clip and ends with the figure facing
     * direction 1.
     */
    protected fun exitHome(scheme: Int = 2) {
        enqueueCallback {
            rsActor.isVisible = false
        }
        enqueueCommand(NoOpAction())
        enqueueCommand(SpawnState())
        enqueueCommand(HomeOutState(scheme))
    }

    /**
     * Spawns and finishes inside onStart, so the queue moves on to HomeOutState within the same
     * step.
     */
    class SpawnState : HumanState() {

        override val name: String get() = stateName

        private val stateName = "spawn"

        override fun onStart() {
            spawn()
            finish()
        }

    }

    class HomeOutState constructor(private val scheme: Int = 2) : HumanState() {

        override val name: String get() = stateName

        private val stateName = "homeOut"

        /**
         * A missing entry on track 0 ends the state at once, because no clip is left to measure.
         */
        override fun onUpdate(deltaTime: Float) {
            val animation = getActor().getTrackEntries()[0]
            if (animation == null) {
                finish()
                return
            }
            // Past the threshold the figure stays at the door's depth, but the pseudo depth set in
            // onStart is cleared.
            if (animation.trackTime > homeOutThreshold) {
                rsActor.worldZ = NewYearLandscape.getDoorWorldZ()
                rsActor.pseudoZ = Float.NaN
            }
            val duration = animation.trackDuration
            // The state finishes when the clip completes or enters its last homeOutEndOffset of
            // track time, whichever happens first. Only scheme 1 turns the figure to direction 1
            // here; other schemes keep direction 2 from onStart.
            if (animation.isComplete || animation.trackTime > (duration - homeOutEndOffset)) {
                rsActor.worldZ = NewYearLandscape.getDoorWorldZ()
                if (scheme == 1) {
                    setDirection(1)
                }
                finish()
            }
        }

        /**
         * The figure faces direction 2, stands at the x of path node 2's vertex and gets a pseudo
         * depth one more than the door's. It plays the first clip of the pair on track 0 without
         * looping, while the door plays the second clip at the same time scale and then loops
         * idle.
         */
        override fun onStart() {
            setDirection(2)
            val pathVertex = pathGrid.getNode(2).getVertex()
            rsActor.worldX = pathVertex.getCoords()[0]
            rsActor.worldZ = NewYearLandscape.getDoorWorldZ()
            rsActor.pseudoZ = NewYearLandscape.getDoorPseudoZ() + 1
            rsActor.isVisible = true

            val animation = getHomeOutAnimation(scheme == 1)
            getTracks().setAnimation(0, SpineAnimationData(animation.first, false, false))
            worldModel.doorController.playAnimation(animation.second, getTimeScale())
            worldModel.doorController.queueAnimation("idle", getTimeScale(), true)
        }
    }

    abstract fun onHomeIn(immediate: Boolean = false)

    /**
     * Open so subclasses can extend it; it hands control to IdleCommand once the home-in clip on
     * track 0 completes.
     */
    open class HomeInState : HumanState() {

        override val name: String get() = stateName

        private val stateName = "homeIn"

        override fun onUpdate(deltaTime: Float) {
            val animation = getActor().getTrackEntries()[0]
            if (animation == null) {
                setState(IdleCommand())
                return
            }
            // Track time counts only while track 0 plays a home-in clip, either a listed one or
            // the subclass's own, so the approach walk or turn cannot pass the threshold early.
            val trackTime = if (animation.animationName in
                (HumanAnimations.getHomeInAnimations() + getHomeInAnimation().first)
            ) animation.trackTime else 0f
            if (trackTime > homeInThreshold) {
                rsActor.pseudoZ = NewYearLandscape.getDoorPseudoZ() + 1f
            }
            // Completion switches to IdleCommand first and then hides the figure and clears its
            // pseudo depth.
            if (animation.isComplete) {
                setState(IdleCommand())
                rsActor.pseudoZ = Float.NaN
                rsActor.isVisible = false
            }
        }

        override fun onStart() {
            // A figure not facing direction 1 first turns through runThen, and onHomeIn runs when
            // that turn ends; a figure already facing 1 goes in directly.
            if (getDirection() != 1) {
                startWalking()
                runThen(true, "walk/0") { onHomeIn() }
            } else {
                onHomeIn()
            }
        }
    }

    /**
     * Accepts only directions 1 and 2; require throws IllegalArgumentException for anything else,
     * after the name has been built.
     */
    class TurnState : HumanState {

        override val name: String get() = stateName

        private val stateName: String
        private val direction: Int

        constructor(direction: Int) {
            this.direction = direction
            stateName = "turn(${Direction.nameOf(direction)})"
            require(direction in arrayOf(1, 2))
        }

        override fun onStart() {
            rsActor.isVisible = true
            // Already facing the target direction, so the state finishes without playing a
            // rotation.
            if (direction == getDirection()) {
                finish()
                return
            }

            startWalking()
            // finish is posted to the view thread, so it runs as a separate task there and not
            // inside the callback that runThen fires.
            runThen(true, "walk/0") {
                landscapeView.thread.post {
                    finish()
                }
            }
        }
    }

    /**
     * Rotation clips and walk bridges such as walk/0_to_45 return false, and doTick then empties
     * head tracks 3 and 4.
     */
    open fun canMoveHead(baseAnim: String): Boolean {
        return !baseAnim.startsWith("rotation/")
            && !isWalkTransition(baseAnim)
    }

    /**
     * Throws ClassCastException when the actor is not a HeadActor.
     */
    fun head() = (getActor() as HeadActor)

    /**
     * The checks run in order and the first match wins. For example, "walk/0" to "home_in/default"
     * on a head without walk turns returns 0.3 from the home_in rule before the angle-suffix rule
     * could return 0.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (getWaitForAnimation()) return 0f

        // to skip hand animation
        if ((cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/")) &&
            (cur.length == 0 || next.length == 0) &&
            (cur + next).contains("hand_carry")) {
            // Reached only when one name is empty and the other is a tracks/hand/ clip containing
            // hand_carry; for example, starting "tracks/hand/0/hand_carry_left" from "" gets no
            // mix.
            return 0f
        }

        if (
            (cur.startsWith("rotation_walk/")
            && cur.contains("_to_"))
            || (next.startsWith("rotation_walk/")
                && next.contains("_to_"))
            ) {
            // Any rotation_walk bridge, as the current or the next clip, gets a short 0.1 mix.
            return 0.1f
        }

        if (cur == "rotation/0" && !next.startsWith("rotation/")) {
            return 0.3f
        }

        if (next.startsWith("home_in/")) {
            return 0.3f
        }

        // A head without walk turns has no bridge clips, so any change into or out of an angled or
        // straight walk snaps with no mix; for example, "walk/0" to "walk/45" returns 0.
        if (!head().hasWalkTurns()) {
            for (d in listOf("/0", "/45", "/90", "/from_45", "/from_90")) {
                if (cur.endsWith(d) || next.endsWith(d)) {
                    return 0f
                }
            }
        }

        // Moving the carry from one hand to the other switches with no mix.
        if ((cur.contains("/hand_carry_right")
                && next.contains("/hand_carry_left"))
            || (cur.contains("/hand_carry_left")
                && next.contains("/hand_carry_right"))) {
            return 0f
        }

        // Also matches hand_carry_left and hand_carry_right, because this is a contains test.
        if (next.contains("/hand_carry")
            || next.contains("/hand_lowered")) {
            return 0.3f
        }

        if (next.contains("home_out/")
            || next == "home_out") {
            return 0f
        }

        // Head clips blend over the head's own blendDuration.
        if (next.endsWith("/head")
            || next.endsWith("/head_left")
            || next.endsWith("/head_right")
            ) {
            return head().blendDuration
        }

        // Index 3 of the head clip list switches with no mix, other head clips use blendDuration,
        // and any other clip falls back to the base rule.
        return if (next in HumanAnimations.getHeadAnimations()) {
            if (next != HumanAnimations.getHeadAnimations()[3]) head().blendDuration else 0f
        } else super.getTransitionDuration(cur, next)
    }

    /**
     * Adds walk flips only when the base has none and the head has walk turns; otherwise the base
     * result, null included, is returned. For example, with the folder "walk", "walk/90" to
     * "walk/from_45" gives ["walk/90_to_0"].
     */
    override fun getTurnAnimation(cur: String, next: String): Array<String>? {
        val animations = super.getTurnAnimation(cur, next)
        if (head().hasWalkTurns() && animations == null) {
            if (getWalkAnimationNames().contains(cur)) {
                if (next == getActor().getWalkFolder() + "/90") {
                    return arrayOf(getActor().getWalkFolder() + "/0_to_90")
                }
                if (next == getActor().getWalkFolder() + "/from_90") {
                    return arrayOf(getActor().getWalkFolder() + "/0_to_from_90")
                }
            } else if (cur == getActor().getWalkFolder() + "/45") {
                if (next == getActor().getWalkFolder() + "/45") {
                    return arrayOf(getActor().getWalkFolder() + "/45_to_flip_45")
                }
            } else if (cur == getActor().getWalkFolder() + "/from_45") {
                if (next == getActor().getWalkFolder() + "/from_45") {
                    return arrayOf(getActor().getWalkFolder() + "/from_45_to_flip_from_45")
                }
            } else if (cur == getActor().getWalkFolder() + "/90") {
                if (next == getActor().getWalkFolder() + "/45") {
                    return arrayOf(getActor().getWalkFolder() + "/90_to_flip_45")
                }
                if (next == getActor().getWalkFolder() + "/from_45") {
                    return arrayOf(getActor().getWalkFolder() + "/90_to_0")
                }
            } else if (cur == getActor().getWalkFolder() + "/from_90") {
                if (next == getActor().getWalkFolder() + "/45") {
                    return arrayOf(getActor().getWalkFolder() + "/from_90_to_0")
                }
                if (next == getActor().getWalkFolder() + "/from_45") {
                    return arrayOf(getActor().getWalkFolder() + "/from_90_to_flip_from_45")
                }
            }
            return null
        }
        return animations
    }

    /**
     * Only these eight 45-degree bridges play at the actor's animationSpeed times speedBonus; the
     * 0 and 90 bridges such as walk/0_to_90 use the base speed.
     */
    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        return if (listOf(
            "walk/0_to_45",
            "walk/45_to_0",
            "walk/45_to_90",
            "walk/90_to_45",
            "walk/0_to_from_45",
            "walk/from_45_to_0",
            "walk/from_45_to_from_90",
            "walk/from_90_to_from_45",
        )
            .contains(name)) {
            getActor().animationSpeed() * speedBonus
        } else super.getAnimationSpeed(trackIndex, name)

    }

    /**
     * Returns the body angle in degrees, with negative values on the "from" side. Bridges
     * interpolate by position/duration, and toInt truncates toward zero: walk/0_to_45 halfway
     * gives 22. The flip clips peak mid-clip: /45_to_flip_45 gives 45 at both ends and 90 at the
     * halfway point. Any unmatched clip counts as 0.
     */
    override fun getAngleByAnimation(anim: String, position: Float, duration: Float): Int {
        return when {
            anim.endsWith("/45") || anim.endsWith("/diagonal_walk_45") -> 45
            anim.endsWith("/90") -> 90
            anim.endsWith("/from_45") || anim.endsWith("/diagonal_walk_from_45") -> -45
            anim.endsWith("/from_90") -> -90
            anim.endsWith("/0_to_45") -> (position / duration * 45f).toInt()
            anim.endsWith("/0_to_from_45") -> -(position / duration * 45f).toInt()
            anim.endsWith("/45_to_0") -> (45 * (1f - position / duration)).toInt()
            anim.endsWith("/from_45_to_0") -> -(45 * (1f - position / duration)).toInt()
            anim.endsWith("/0_to_90") -> (90 * (position / duration)).toInt()
            anim.endsWith("/0_to_from_90") -> -(90 * (position / duration)).toInt()
            anim.endsWith("/90_to_0") -> (90 * (1f - position / duration)).toInt()
            anim.endsWith("/from_90_to_0") -> -(90 * (1f - position / duration)).toInt()
            anim.endsWith("/45_to_90") -> 45 + (45 * (position / duration)).toInt()
            anim.endsWith("/from_45_to_from_90") -> -45 - (45 * (position / duration)).toInt()
            anim.endsWith("/90_to_45") -> 90 - (45 * (position / duration)).toInt()
            anim.endsWith("/from_90_to_from_45") -> -90 + (45 * (position / duration)).toInt()
            anim.endsWith("/45_to_flip_45") -> (90 - abs(position / duration - 0.5f) * 2f * 45f).toInt()
            anim.endsWith("/from_45_to_flip_from_45") -> -(90 - abs(position / duration - 0.5f) * 2f * 45f).toInt()
            anim.endsWith("/90_to_flip_45") -> 90 - (45 * (position / duration)).toInt()
            anim.endsWith("/from_90_to_flip_from_45") -> -90 + (45 * (position / duration)).toInt()
            else -> 0
        }
    }

    /**
     * A straight walk turns with rotation/0 when stepping right and rotation/from_0 otherwise. The
     * 45-degree walks get their own rotation only when stepping toward that side on a head with
     * walk turns, falling back to rotation/0 if the skeleton lacks it. Null means no rotation for
     * that step side, and runThen then tries the other side.
     */
    protected open fun getRotationAnimation(walkAnim: String, stepRight: Boolean): String? {

        return if (getWalkAnimationNames().contains(walkAnim)) {
            if (stepRight) {
                "rotation/0"
            } else {
                "rotation/from_0"
            }
        } else  if (walkAnim == getActor().getWalkFolder() + "/45" && stepRight && head().hasWalkTurns()) {
            if (spine.state.hasAnimation("rotation/45")) "rotation/45" else "rotation/0"
        } else if (walkAnim == getActor().getWalkFolder() + "/from_45" && !stepRight && head().hasWalkTurns()) {
            if (spine.state.hasAnimation("rotation/from_45")) "rotation/from_45" else "rotation/0"
        } else {
            null
        }

    }

    /**
     * onDirectionUpdated replays these hand clips with the second and fourth SpineAnimationData
     * flags reversed.
     */
    private fun isHandSwitchAnimation(anim: String): Boolean {
        return anim.contains("left_to_right")
            || anim.contains("right_to_left")
            || anim.startsWith("tracks/hand/rotation/")
    }

    /**
     * True for a clip in the actor's walk folder whose name contains "_to_"; with the folder
     * "walk", "walk/0_to_45" qualifies and "walk/45" does not.
     */
    private fun isWalkTransition(anim: String): Boolean {
        return anim.startsWith(getActor().getWalkFolder() + "/") && anim.contains("_to_")
    }

    /**
     * side 0 is the left or first hand and 1 the right. An unused hand, or carry mode 2 with
     * side 1, gives "", which means no hand track.
     */
    fun getHandTrackAnimation(baseAnim: String, side: Int): String {
        // Throws IllegalStateException when the actor is not a HeadActor.
        check(getActor() is HeadActor)
        if (!head().sideFlags[side]){
            return ""
        }
        var handAnim = ""
        var rotationHandAnim = ""

        // The carry modes are 0 for one-hand carry, 2 for a single carried item on side 0, and
        // anything else for lowered hands. The rotation variant differs only in mode 0, where the
        // carry hand switches side.
        when (head().getCarryMode()) {
            0 -> {
                handAnim = if (side == 0) {
                    "hand_carry_left"
                } else {
                    "hand_carry_right"
                }
            }
            2 -> {
                handAnim = if (side == 0) {
                    "hand_carry"
                } else {
                    ""
                }
            }
            else -> {
                handAnim = if (side == 0) {
                    "hand_lowered_left"
                } else {
                    "hand_lowered_right"
                }
            }
        }

        when (head().getCarryMode()) {
            0 -> {
                rotationHandAnim = if (side == 0) {
                    "hand_carry_left_to_right"
                } else {
                    "hand_carry_right_to_left"
                }
            }
            2 -> {
                rotationHandAnim = if (side == 0) {
                    "hand_carry"
                } else {
                    ""
                }
            }
            else -> {
                rotationHandAnim = if (side == 0) {
                    "hand_lowered_left"
                } else {
                    "hand_lowered_right"
                }
            }
        }

        // Only carry mode 2 on side 1 leaves both names empty.
        if (handAnim.isEmpty() && rotationHandAnim.isEmpty()) {
            return ""
        }

        // Named clips map to fixed folders, and everything else goes through getHandTrackPrefix.
        // For example, "rotation/0" in mode 0 on side 0 gives
        // "tracks/hand/rotation/hand_carry_left_to_right". "walk/45" in mode 1 on side 1 gives
        // "tracks/hand/45/hand_lowered_right".
        return when {
            baseAnim == "bench/bench_sit" -> "tracks/hand/0/$handAnim"
            baseAnim == "home_in/default" -> "tracks/hand/home_in/$handAnim"
            baseAnim == "home_out/default" -> "tracks/hand/home_out/$handAnim"
            baseAnim == HumanAnimations.getHomeInAnimations()[0] -> "tracks/hand/home_in_scene/$handAnim"
            baseAnim == HumanAnimations.getHomeInAnimations()[1] || baseAnim == HumanAnimations.getHomeInAnimations()[2] -> "tracks/hand/home_in_direct/$handAnim"
            baseAnim == HumanAnimations.getSitAnimations()[0] || baseAnim == HumanAnimations.getSitAnimations()[1] || baseAnim == HumanAnimations.getSitAnimations()[2] -> "tracks/hand/0/$handAnim"
            // This home-out clip always uses the right-hand carry track, whatever the side.
            baseAnim == HomeOutAnimations.getAnimations()[1] -> "tracks/hand/home_out/hand_carry_right"
            baseAnim == "rotation/0" -> "tracks/hand/rotation/$rotationHandAnim"
            baseAnim == "rotation/45" -> "tracks/hand/rotation_45/$rotationHandAnim"
            baseAnim == "rotation/from_45" -> "tracks/hand/rotation_from_45/$rotationHandAnim"
            else -> {
                val baseTrackName = getHandTrackPrefix(baseAnim)
                if (baseTrackName != null) {
                    "$baseTrackName$handAnim"
                } else {
                    ""
                }
            }
        }
    }

    /**
     * Returns a folder ending in "/" so that a hand clip name can be appended to it, or null when
     * the base clip has no hand folder; for example, "walk/from_45" gives "tracks/hand/from_45/".
     */
    fun getHandTrackPrefix(baseAnim: String): String? {
        return when {
            baseAnim == HumanAnimations.getHomeInAnimations()[0] -> "tracks/hand/home_in_scene/"
            baseAnim == HumanAnimations.getHomeInAnimations()[1] -> "tracks/hand/home_in_direct/"
            baseAnim == "rotation/0" -> "tracks/hand/rotation/"
            baseAnim == "rotation/45" -> "tracks/hand/rotation_45/"
            baseAnim == "rotation/from_45" -> "tracks/hand/rotation_from_45/"
            baseAnim.startsWith("walk/") -> "tracks/hand/${baseAnim.substringAfter("walk/")}/"
            else -> null
        }
    }

    /**
     * Returns a random delay between 1 and 2 whatever headAnim is; subclasses may override it to
     * depend on the clip.
     */
    open fun getHeadAnimationDelay(headAnim: String): Float {
        return RandomUtil.range(1f, 2f)
    }

    override fun prepare() {
        super.prepare()
        // In debug, the pivot slot shows the spot_red attachment so the actor's anchor can be
        // seen.
        if (Settings.isDebug() || getActor().isDebug()) {
            getActor().getSpineObject().setAttachment("pivot", "spot_red")
        }
    }

    override fun doStart() {
        super.doStart()
        updateColorTransform()
        // Each start tints the figure for its current distance and drops any head target left from
        // an earlier run.
        head().target = null
    }

    override fun doFinish() {
        // A head that is invisible when the script finishes is detached from its house before the
        // base finishes.
        if (!head().isVisible) {
            head().setHouse(null)
        }
        super.doFinish()
    }

    // Pushes paired actors standing on the same depth apart along x
    protected fun updateTimeline(dt: Float) {
        for (actor in pairedActors) {
            // Only actors within 1 unit of this one's worldZ are pushed.
            if (abs(rsActor.worldZ - actor.worldZ) > 1) continue
            var dx = actor.worldX - rsActor.worldX
            // The push applies only while the two actors are less than 40 apart along x, and it
            // moves both by the same amount in opposite directions. For example, with dx = 30 and
            // dt = 1, factor = 1 - e^-0.5 ≈ 0.39, so each moves about 1.97 and the gap grows to
            // about 33.9. An exact overlap has sign 0 and gets no push.
            val deviation = 40 - abs(dx)
            if (deviation > 0.000001f) {
                val factor = 1 - exp(-dt * 0.5f)
                dx = deviation * factor * 0.5f * sign(dx)

                rsActor.worldX -= dx
                actor.worldX += dx
            }
        }
    }

    fun updateColorTransform() {
        // A new array is built on each call and adjusted for the light model and the actor's
        // distance in meters. It is then set on the spine object and applied.
        val colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        applyDistanceToColorTransform(landscapeView.getLightModel(), colorTransform, rsActor.distanceMeters)
        spine.colorTransform = colorTransform
        spine.applyColorTransform()
    }

    /**
     * HomeInState compares only the first name of the pair with the clip on track 0.
     */
    abstract fun getHomeInAnimation(flip: Int = 0): Pair<String, String>

    /**
     * HomeOutState plays the first name of the pair on track 0 and the second on the door
     * controller.
     */
    abstract fun getHomeOutAnimation(isRandom: Boolean): Pair<String, String>

    override fun doTick(dt: Long) {
        super.doTick(dt)
        if (!active) return
        // Whether the head may move depends on the body clip on track 0.
        val animationName = getActor().getTrackAnimationNames()[0]
        if (canMoveHead(animationName)) {
            val headScript = rsActor.script as? HomeHumanScript
            // Throws IllegalStateException when the actor's script is not a HomeHumanScript.
            check(headScript != null) { "not a human script" }
            when (head().variation) {
                HeadVariation.NONE -> {}
                // Only the TARGET variation ticks the head here; the other variations do nothing
                // on this path.
                HeadVariation.TARGET -> head().tick(dt.toInt())
                HeadVariation.RANDOM_FORWARD, HeadVariation.RANDOM -> {}
            }
        } else {
            // While a rotation or walk bridge plays, head tracks 3 and 4 are emptied on every tick
            // with a 0.08 mix.
            getTracks().setEmptyAnimation(3, 0.08f)
            getTracks().setEmptyAnimation(4,  0.08f)
        }
    }

    /**
     * Returns the bridge clips to play in order, or null when the head has no walk turns. Moving
     * between the two sides passes through straight ahead: with the folder "walk", "walk/45" to
     * "walk/from_90" gives ["walk/45_to_0", "walk/0_to_from_90"].
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {

        if (!head().hasWalkTurns()) return null

        return if (getWalkAnimationNames().contains(cur)) {
            when (next) {
                getActor().getWalkFolder() + "/45" -> arrayOf(getActor().getWalkFolder() + "/0_to_45")
                getActor().getWalkFolder() + "/from_45" -> arrayOf(getActor().getWalkFolder() + "/0_to_from_45")
                getActor().getWalkFolder() + "/90" -> arrayOf(getActor().getWalkFolder() + "/0_to_90")
                getActor().getWalkFolder() + "/from_90" -> arrayOf(getActor().getWalkFolder() + "/0_to_from_90")
                else -> super.getTransitionAnimations(cur, next)
            }
        } else if (cur == getActor().getWalkFolder() + "/45") {
            when (next) {
                in getWalkAnimationNames() -> arrayOf(getActor().getWalkFolder() + "/45_to_0")
                getActor().getWalkFolder() + "/90" -> arrayOf(getActor().getWalkFolder() + "/45_to_90")
                getActor().getWalkFolder() + "/from_45" -> arrayOf(getActor().getWalkFolder() + "/45_to_0", getActor().getWalkFolder() + "/0_to_from_45")
                getActor().getWalkFolder() + "/from_90" -> arrayOf(getActor().getWalkFolder() + "/45_to_0", getActor().getWalkFolder() + "/0_to_from_90")
                else -> super.getTransitionAnimations(cur, next)
            }
        } else if (cur == getActor().getWalkFolder() + "/from_45") {
            when (next) {
                in getWalkAnimationNames() -> arrayOf(getActor().getWalkFolder() + "/from_45_to_0")
                getActor().getWalkFolder() + "/from_90" -> arrayOf(getActor().getWalkFolder() + "/from_45_to_from_90")
                getActor().getWalkFolder() + "/45" -> arrayOf(getActor().getWalkFolder() + "/from_45_to_0", getActor().getWalkFolder() + "/0_to_45")
                getActor().getWalkFolder() + "/90" -> arrayOf(getActor().getWalkFolder() + "/from_45_to_0", getActor().getWalkFolder() + "/0_to_90")
                else -> null
            }
        } else if (cur == getActor().getWalkFolder() + "/90"){
            when (next) {
                getActor().getWalkFolder() + "/from_90" -> arrayOf(
                    getActor().getWalkFolder() + "/90_to_0",
                    getActor().getWalkFolder() + "/0_to_from_90"
                )
                getActor().getWalkFolder() + "/from_45" -> arrayOf(
                    getActor().getWalkFolder() + "/90_to_0",
                    getActor().getWalkFolder() + "/0_to_from_45"
                )
                in getWalkAnimationNames() -> arrayOf(getActor().getWalkFolder() + "/90_to_0")
                getActor().getWalkFolder() + "/45" -> arrayOf(getActor().getWalkFolder() + "/90_to_45")
                else -> super.getTransitionAnimations(cur, next)
            }
        } else if (cur == getActor().getWalkFolder() + "/0_to_from_90" || cur == getActor().getWalkFolder() + "/from_90") {
            // The mid-bridge 0_to_from_90 clip is handled like from_90, so a change arriving
            // partway through that bridge still has a route back.
            when (next) {
                in getWalkAnimationNames() -> arrayOf(getActor().getWalkFolder() + "/from_90_to_0")
                getActor().getWalkFolder() + "/from_45" -> arrayOf(getActor().getWalkFolder() + "/from_90_to_from_45")
                getActor().getWalkFolder() + "/90" -> arrayOf(
                    // unpack /from_90 to /0
                    getActor().getWalkFolder() + "/from_90_to_0",
                    // pack /0 to /90
                    getActor().getWalkFolder() + "/0_to_90"
                )
                else -> super.getTransitionAnimations(cur, next)
            }
        } else if (cur == getActor().getWalkFolder() + "/90_to_flip_45") {
            // After a 90_to_flip_45 flip the figure faces 45, so returning to walk/0 uses the
            // 45_to_0 bridge.
            when (next) {
                getActor().getWalkFolder() + "/0" -> arrayOf(getActor().getWalkFolder() + "/45_to_0")
                else -> super.getTransitionAnimations(cur, next)
            }
        } else if (cur == getActor().getWalkFolder() + "/from_90_to_flip_from_45") {
            when (next) {
                getActor().getWalkFolder() + "/0" -> arrayOf(getActor().getWalkFolder() + "/from_45_to_0")
                else -> super.getTransitionAnimations(cur, next)
            }
        } else {
            super.getTransitionAnimations(cur, next)
        }
    }

    /**
     * Tries the rotation for the requested step side first, then the opposite side, and plays only
     * a clip the skeleton has. With a rotation, lambda runs later, after the rotation and its
     * follow-up complete. Without one, the direction flips at once and lambda runs synchronously.
     * Side walks ending in "90" flip without the warning.
     */
    override fun runThen(
        stepRight: Boolean,
        nextAnim: String,
        lambda: () -> Unit
    ) {
        if (getActor().canRotate()) {
            val rotation = getRotationAnimation(getActor().getTrackAnimationNames()[0], stepRight)
            if (rotation != null && spine.state.hasAnimation(rotation)) {
                playRotation(rotation, nextAnim, stepRight) { lambda() }
            } else {
                val otherRotation = getRotationAnimation(getActor().getTrackAnimationNames()[0], !stepRight)
                if (otherRotation != null && spine.state.hasAnimation(otherRotation)) {
                    playRotation(otherRotation, nextAnim, !stepRight) { lambda() }
                } else {
                    if (!getActor().getTrackAnimationNames()[0].endsWith("90")) {
                        severe("=== ${rsActor.name}: no way to flip from \"${getActor().getTrackAnimationNames()[0]}\" to \"$nextAnim\". Animation can look weird")
                    }
                    setDirection(Direction.flip(getDirection()))
                    lambda()
                }
            }
        } else {
            severe("=== ${rsActor.name}: no way to flip from \"${getActor().getTrackAnimationNames()[0]}\" to \"$nextAnim\". Animation can look weird")
            setDirection(Direction.flip(getDirection()))
            lambda()
        }
    }

    private fun playRotation(
        rotateAnim: String,
        then: String,
        stepRight: Boolean,
        onFinish: () -> Unit
    ) {
        // Rotations play once on track 0. A null entry calls onFinish at once, and the direction
        // is then left unchanged.
        val entry = getTracks().setAnimation(0, SpineAnimationData(rotateAnim, false, false))
        if (entry == null) {
            onFinish()
            return
        }
        entry.timeScale = getTimeScale() * speedBonus
        entry.runOnComplete { finishRotation(then, stepRight, rotateAnim, onFinish) }
    }

    private fun finishRotation(
        then: String,
        stepRight: Boolean,
        rotateAnim: String,
        onFinish: () -> Unit
    ) {
        // The direction flips when the rotation completes, before the clip that returns to the
        // walk starts.
        setDirection(Direction.flip(getDirection()))
        val backAnimName = getRotationAnimation(then, stepRight)
        if (backAnimName == null) {
            // With no rotation for the target clip on either side, the figure leaves through the
            // side walk for its step side, looping toward the target. With a rotation only on the
            // other side, the just-played rotation clip is used again.
            if (getRotationAnimation(then, !stepRight) == null) {
                val sideWalkAnim = getActor().getWalkFolder() + if (stepRight) "/90" else "/from_90"
                val entry = runTransitionAnimations(sideWalkAnim, then, true)
                entry?.runOnComplete { onFinish() }
                return
            }
        }
        val animName = backAnimName ?: rotateAnim
        val backEntry = getTracks().setAnimation(0, SpineAnimationData(animName, false, false, true))
        if (backEntry == null) {
            onFinish()
            return
        }
        backEntry.runOnComplete { onFinish() }
    }

    override fun onDirectionUpdated(
        swapAnimations: Boolean
    ) {
        check(getActor() is HeadActor)
        // Carry modes 2 and 3, and a head marked isKeepHead, keep items and hand tracks as they
        // are on a direction change.
        if ((getActor() as HeadActor).getCarryMode() == 2 || (getActor() as HeadActor).getCarryMode() == 3
            || (getActor() as HeadActor).isKeepHead) {
            return
        }
        if (Settings.logEnabled && (verbose || getActor().isDebug())) {
            info("===" + rsActor.name + ".onChangeDirection(swapAnimations=" + swapAnimations + ")")
        }
        for (entry in getActor().getAttachedItems()) {
            val currentSlot = entry.value.slot
            // Only items whose slot and bone are both object_l or both object_r move to the other
            // hand; any other item is skipped. An item without a spine object still has its slot
            // and bone swapped but is not reattached.
            if (entry.value.slot == "object_l" && entry.value.bone == "object_l") {
                entry.value.slot = "object_r"
                entry.value.bone = "object_r"
            } else if (entry.value.slot == "object_r" && entry.value.bone == "object_r") {
                entry.value.slot = "object_l"
                entry.value.bone = "object_l"
            } else {
                continue
            }
            if (Settings.logEnabled && (verbose || getActor().isDebug())) {
                info("===" + rsActor.name + ".attachItemToHand(slot=" + entry.value.slot + " bone=" + entry.value.bone + " angle=" + entry.value.angle + ")")
            }
            val obj: SpineObject = entry.value.spineObject ?: continue
            // The item's skeleton is removed from the slot it had before the swap and attached
            // again at the new slot and bone, with all of its stored placement values.
            spine.removeSkeletonFromSlot(currentSlot)
            val item = entry.value
            spine.attachSkeletonToSlot(
                item.slot,
                item.bone, item.x, item.y, item.angle, item.startX,
                item.startY, item.offsetX, item.offsetY, item.duration, item.follow, obj
            )
        }
        if (swapAnimations) {
            // Track 2's clip goes to index 0 and track 1's to index 1, and both are mirrored, so
            // each hand takes over the other side's clip.
            val anims = arrayOf(
                getActor().getTrackAnimationNames()[2],
                getActor().getTrackAnimationNames()[1]
            )
            for (i in 0..1) {
                anims[i] = AnimationNames.mirror(anims[i])
            }
            // Set only while the hand tracks are rebuilt below, and reset before the method
            // returns.
            skipTransitions = true
            for (i in 0..1) {
                if ((getActor() as HeadActor).sideFlags[i]) {
                    // The tracks emptied here follow the side flags before the swap; the clips
                    // played below follow them after it.
                    getTracks().setEmptyAnimation(i + 1, 0f)
                }
            }
            val hands = (getActor() as HeadActor).sideFlags
            // The Kotlin also idiom swaps the two side flags.
            hands[0] = hands[1].also { hands[1] = hands[0] }
            for (i in 0..1) {
                if ((getActor() as HeadActor).sideFlags[i]) {
                    val nonWorld = isHandSwitchAnimation(anims[i])
                    getTracks().setAnimation(i + 1, SpineAnimationData(anims[i], !nonWorld, false, nonWorld))
                }
            }
            skipTransitions = false
        }
    }

    override fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        mixDuration: Float,
        onFinish: (Boolean) -> Unit
    ): SpineTrackEntry {
        val current = spine.state.getCurrent(0)
        // The flag passed to playTransition is false only while track 0 plays one of
        // walkTurnAnims; an empty track 0 gives a null name, which counts as not in the list.
        return super.playTransition(cur, next, loop, current?.animationName !in walkTurnAnims, mixDuration, onFinish)
    }
}
