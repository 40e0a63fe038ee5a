/*
 * Drives a Spine-animated human's hand clips on tracks 1 and 2, head or arm clips on track 3 and a
 * target look on track 4, and tracks the items held in its hands. onTrackChanged reacts to each
 * new clip on track 0 by wiring footstep sounds, starting or stopping the hand tracks and choosing
 * a head variation. updateHeadAnimation and updateArmTracks then rerun themselves through
 * completion callbacks, and tick counts down the variation's time and blends the look toward a
 * target. The track methods return early unless the actor's script is a HomeHumanScript.
 */
package app.landscape.head

import actors.Actor
import actors.SpineAnimationData
import animations.HumanAnimations
import util.Clock
import util.MathUtils
import util.Settings
import geom.Vector2
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import rs.core.info
import rs.core.severe
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.spine.SpineTrackEntry
import landscape.SceneView

abstract class HeadActor(landscapeView: SceneView) : Actor(landscapeView) {
    private var active = true
    /**
     * Set by requestRelease and cleared by releaseItem; each checks it, so the two calls must
     * alternate.
     */
    private var releasePending = false
    private var releaseCallback: (() -> Unit)? = null
    /**
     * Created on first use and seeded with Clock.now().
     */
    private val random = lazy { createRandom() }
    private var keepHead = false

    var idleAnimation: String? = null

    /**
     * Custom attach point for carry mode 3, set by setAttachPoint; attachItemToHand fails its null
     * checks in that mode while these are unset.
     */
    private var slotName: String? = null
    private var boneName: String? = null
    var target: BaseActor? = null
    /**
     * Index 0 and 1 mark whether side 0 or side 1 holds an item; a side outside 0..1 in
     * attachItemToHand throws.
     */
    var sideFlags: Array<Boolean> = Array(2) { false }
        private set
    var blendDuration = 0.3f
        private set
    var variation = HeadVariation.RANDOM
        private set
    /**
     * Milliseconds left for the current head variation, counted down by tick; it starts at 0, so
     * the first tick with a HomeHumanScript resets the variation to RANDOM unless setHeadVariation
     * ran first.
     */
    private var timeLeft = 0
    /**
     * The getter is renamed for the JVM so it does not clash with the explicit getCarryMode
     * function.
     */
    @get:JvmName("carryMode_")
    var carryMode = 0
        private set
    val isKeepHead: Boolean
        get() = keepHead

    init {
        setSpeed(50f)
        setSpeedFactor(2.2f)
        setTurnSpeed(5f)
        setRotationMode(Actor.RotationMode.BY_ANIMATION)
        setAcceleration(10f)
    }

    val isActive: Boolean
        get() = active

    val isReleasePending: Boolean
        get() = releasePending

    fun setKeepHead(value: Boolean) {
        this.keepHead = value
    }

    fun attachItemToHand(
        side: Int,
        mode: Int,
        itemName: String,
        item: BaseActor?,
        x: Float,
        y: Float,
        offset: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f),
        duration: Float = 0f,
        angle: Float = 0f
    ) {
        // Mode 3 uses the stored attach point, mode 2 the center point for side 0 and an empty
        // name for side 1, and any other mode the side's own hand slot.
        val slotName: String? = when (mode) {
            3 -> this.slotName
            2 -> if (side == 0) "center_obj" else ""
            else -> if (side == 0) "object_l" else "object_r"
        }
        val boneName: String? = when (mode) {
            3 -> this.boneName
            2 -> if (side == 0) "center_obj" else ""
            else -> if (side == 0) "object_l" else "object_r"
        }
        checkNotNull(slotName)
        checkNotNull(boneName)
        // Hand slots add 90 degrees to the angle; center and custom points use it as given.
        val attachAngle = angle + if (mode == 2 || mode == 3) 0f else 90f
        // rotate the offset by the attach angle
        val radians = (0.017453292f * attachAngle).toDouble()
        val sin = sin(radians).toFloat()
        val cos = cos(radians).toFloat()
        val offsetX = offset.getData()[0]
        val offsetY = offset.getData()[1]
        offset.getData()[0] = offsetX * cos - offsetY * sin
        offset.getData()[1] = offsetX * sin + offsetY * cos
        if (Settings.debug && isDebug()) {
            info("===" + name + ".attachItemToHand(slot=" + slotName + " bone=" + boneName + " item=" + itemName + " angle=" + attachAngle + ")")
        }
        // A given item is attached as an actor and must be one; without it the skeleton named by
        // itemName is attached.
        if (item != null) {
            check(item is Actor)
            attachActorToSlot(
                slotName,
                boneName,
                x,
                y,
                attachAngle,
                startOffset.getData()[0],
                startOffset.getData()[1],
                offset.getData()[0],
                offset.getData()[1],
                duration,
                true,
                item
            )
        } else {
            attachSkeletonToSlot(
                slotName,
                boneName,
                x,
                y,
                attachAngle,
                startOffset.getData()[0],
                startOffset.getData()[1],
                offset.getData()[0],
                offset.getData()[1],
                duration,
                true,
                itemName
            )
        }
        // A nonzero mode is stored as is; mode 0 gives carry mode 2 only once both sides are
        // filled, so attaching side 0 and then side 1 in mode 0 yields 0 and then 2.
        sideFlags[side] = true
        if (mode != 0) {
            carryMode = mode
            return
        }
        carryMode = if (sideFlags.get(0) && sideFlags.get(1)) 2 else 0
    }

    /**
     * True while either side flag is set; attachItemToHand sets a flag and detachItem clears both.
     */
    val hasAttachedSide: Boolean
        get() {
            return sideFlags.get(0) || sideFlags.get(1)
        }

    fun hasAttachedSide(): Boolean = hasAttachedSide

    /** How the items are held: 0 one hand, 2 one item in both hands, 3 a custom attach point. */
    fun getCarryMode(): Int = carryMode

    private var house: Any? = null

    /** The house the actor is in; cleared when it leaves the scene hidden. */
    fun setHouse(house: Any?) {
        this.house = house
    }

    /** True when the skeleton has the walk-turn clips between its angled walks. */
    fun hasWalkTurns(): Boolean = getSpineObject().state.hasAnimation(getWalkAnimationPrefix() + "/0_to_45")

    fun setHeadVariation(
        type: HeadVariation,
        target: BaseActor? = null,
        timeLeft: Int = Int.MAX_VALUE
    ) {
        this.variation = type
        this.target = target
        this.timeLeft = timeLeft
    }

    protected fun calcDistance(animName: String, distance: Float, factor: Float): Float {
        // Half the distance times the clip duration scaled by the script's speed for that clip,
        // times factor, raised by 35 percent under inertia: distance 100, duration 2 and factor 1
        // give 100, or 135 with inertia. Returns 0 without a HomeHumanScript.
        val script = script as? HomeHumanScript ?: return 0f
        var halfDistance = 0.5f * distance
        var duration = getSpineObject().state.getAnimationDuration(animName) * script.getAnimationSpeed(
            0,
            animName
        )
        // The negated test also rejects a NaN duration, not only zero or negative ones.
        if (!(duration > 1.0E-6f)) error("probably animation " + animName + " not found")
        val scaledDistance = halfDistance * duration
        var actualDistance = factor * scaledDistance
        when (script.swipeTracker.getInertiaMode()) {
            Actor.InertiaMode.INERTIA -> actualDistance *= 1.35f
            Actor.InertiaMode.NO_INERTIA -> {}
        }
        return actualDistance
    }

    fun detachItem(itemName: String) {
        // Clears the custom slot if one is set and all three fixed slots whatever item is named,
        // then drops the name and both side flags.
        val slotName = this.slotName
        if (slotName != null) {
            getSpineObject().removeSkeletonFromSlot(slotName)
        }
        getSpineObject().removeSkeletonFromSlot("object_l")
        getSpineObject().removeSkeletonFromSlot("object_r")
        getSpineObject().removeSkeletonFromSlot("center_obj")
        getAttachedItems().remove(itemName)
        sideFlags[1] = false
        sideFlags[0] = false
    }

    fun setAttachPoint(slotName: String, boneName: String) {
        this.slotName = slotName
        this.boneName = boneName
    }

    fun releaseItem() {
        // Throws unless requestRelease ran first; pending is cleared before the callback runs and
        // the callback is dropped afterwards.
        check(releasePending)
        releasePending = false
        val callback = releaseCallback
        callback?.invoke()
        releaseCallback = null
    }

    fun requestRelease(releaseCallback: () -> Unit) {
        // Throws if a release is already pending, so a second request must wait for releaseItem.
        check(!releasePending)
        this.releaseCallback = releaseCallback
        releasePending = true
    }

    override fun onTrackChanged(
        trackIndex: Int,
        data: SpineAnimationData,
        entry: SpineTrackEntry?
    ) {
        val script = script as? HomeHumanScript ?: return
        // The track already names the new clip here; the clip before it is the previous entry's.
        val currentAnim = entry?.getAnimationName() ?: getTrackAnimationNames().get(trackIndex)

        // Entry on the body track; without one the hand tracks and tracks 3 and 4 are stopped
        // instead of started.
        val headTrack = getTrackEntries().get(0)

        // Only clip changes on track 0 are handled; changes on other tracks are ignored.
        if (trackIndex == 0) {
            // Walk clips get a listener that plays one of footsteps1.ogg to footsteps7.ogg at
            // random on each step event reported with index 5.
            if (headTrack != null && data.name.startsWith(getWalkAnimationPrefix() + "/")) {
                headTrack.setListener { state, index, entry, event ->
                    if (index == 5 && event == "step") {
                        val number = getRandom().nextInt(7) + 1
                        val sound = script.soundPlayer.createSound("footsteps" + number + ".ogg")
                        script.soundPlayer.playSound(sound)
                    }
                }
            }

            val delayedAnims = arrayOfNulls<String>(2)
            for (side in 0..1) {
                // Each side's hand clip goes to track side + 1; an empty name, or no body entry,
                // stops that hand track with a 0.2 fade.
                var anim: String = script.getHandTrackAnimation(data.name, side)
                if (headTrack != null && anim != "") {
                    // Delayed animations start the hand track from the head track's listener
                    // instead of at once; this replaces any footstep listener set above.
                    // The listener set last starts every delayed side.
                    if (data.isDelayed) {
                        delayedAnims[side] = anim
                        headTrack.setListener { state, trackIndex, entry, event ->
                            if (trackIndex == 0) for (side in 0..1) {
                                val anim = delayedAnims[side] ?: continue
                                script.trackManager.play(
                                    side + 1,
                                    data.copy(
                                        name = anim,
                                        timeScale = Float.NaN,
                                        holdPrevious = false
                                    )
                                )
                            }
                        }
                    } else {
                        // The hand clip copies the body clip's settings but never adds, takes NaN
                        // as time scale and does not hold the previous clip.
                        script.trackManager.play(
                            side + 1,
                            data.copy(name = anim, add = false, timeScale = Float.NaN, holdPrevious = false)
                        )
                    }
                } else {
                    script.trackManager.stop(side + 1, 0.2f)
                }
            }

            // Track 3 is kept when it already has a clip and the old and new body clips share a
            // group or either has none; only a move between two known, different groups, or an
            // empty track 3, picks a new variation.
            if (headTrack != null && script.canMoveHead(data.name)) {
                val currentGroup = script.getAnimationGroup(currentAnim)
                val nextGroup = script.getAnimationGroup(data.name)
                if (getTrackAnimationNames().get(3).length != 0 && (currentGroup == null || nextGroup == null || nextGroup == currentGroup)) {
                    return
                }
                when (variation) {
                    HeadVariation.RANDOM -> updateHeadAnimation(true)
                    HeadVariation.RANDOM_FORWARD -> updateArmTracks()
                    HeadVariation.NONE, HeadVariation.TARGET -> return
                }
            } else {
                // When the head may not move, the head-or-arm track and the target look track are
                // both stopped.
                script.trackManager.stop(3, 0.08f)
                script.trackManager.stop(4, 0.08f)
            }
        }
    }


    private fun getRandom() = random.value

    private fun updateHeadAnimation(loop: Boolean) {
        val script = script as? HomeHumanScript ?: return
        // Nothing is chosen once the script has stopped running, which also ends the completion
        // chain.
        if (!script.isRunning) return

        // Idle clips and walk/0 use the tracks/head2/0/ set; walk/0_to_45, walk/90_to_45 and
        // walk/45 the 45 set; walk/45_to_90 and walk/90 the 90 set; the from_ clips their own
        // sets; anything else falls back to the 0 set.
        val idleAnims = HumanAnimations.getIdleAnimations()
        val currentAnim = getTrackAnimationNames().get(0)
        val prefix = (if (currentAnim == idleAnims.get(0)) {
            "tracks/head2/0/"
        } else if (currentAnim == idleAnims.get(1)) {
            "tracks/head2/0/"
        } else if (currentAnim == "walk/0") {
            "tracks/head2/0/"
        } else if (currentAnim == "walk/0_to_45") {
            "tracks/head2/45/"
        } else if (currentAnim == "walk/90_to_45") {
            "tracks/head2/45/"
        } else if (currentAnim == "walk/45") {
            "tracks/head2/45/"
        } else if (currentAnim == "walk/45_to_90") {
            "tracks/head2/90/"
        } else if (currentAnim == "walk/90") {
            "tracks/head2/90/"
        } else if (currentAnim == "walk/from_45") {
            "tracks/head2/from_45/"
        } else if (currentAnim == "walk/from_90") {
            "tracks/head2/from_90/"
        } else {
            null
        }) ?: "tracks/head2/0/"
        val animNames = arrayOf("head_left", "head_right")
        // Picks head_left or head_right with equal chance.
        val animName =
            prefix + listOf(*animNames).random(Random.Default)
        if (script.spine.state.hasAnimation(animName)) {
            // The mix lookup uses the current track 3 clip's path without its last part, so
            // tracks/head2/0/head_left gives tracks/head2/0.
            val boneName = getTrackAnimationNames().get(3).substringBeforeLast('/')
            script.spine.state.addEmptyAnimation(3, blendDuration, script.getMixDuration(boneName))
            val trackEntry = script.trackManager.play(
                3,
                SpineAnimationData(
                    animName,
                    false,
                    !loop,
                    false,
                    script.getMixDuration("head"),
                    Float.NaN,
                    holdPrevious = false
                )
            )
                ?: return
            // On completion a fresh random head clip is chosen, so head turns chain on while the
            // script runs.
            trackEntry.runOnComplete { onHeadComplete(this) }
        } else {
            // A missing clip is logged only outside the default 0 set; track 3 is stopped either
            // way.
            if (prefix != "tracks/head2/0/" && !getSpineObject().state.hasAnimation(animName)) {
                severe("=== " + name + ": Head animation not found: " + animName)
            }
            script.trackManager.stop(3, 0.08f)
        }
        // Reaching this point ends the target look on track 4.
        script.trackManager.stop(4, 0.08f)
    }

    private fun updateArmTracks() {
        val script = script as? HomeHumanScript ?: return
        if (!script.isRunning) return
        val arms = HumanAnimations
        val armNames = arms.getArmPoses()
        val idlePose = armNames.get(1)
        val nextPose: String
        // nextInt(3) yields 0, 1 or 2, so poses 0, 2 and 3 each have one chance in three.
        nextPose = when (getRandom().nextInt(3)) {
            0 -> {
                armNames.get(0)
            }
            1 -> {
                armNames.get(2)
            }
            2, 3 -> {
                armNames.get(3)
            }
            else -> {
                armNames.get(3)
            }
        }
        // First returns from the current pose to idle pose 1: pose 0 goes back directly, pose 2
        // replays itself and then idle, pose 3 passes through pose 2; any other pose needs no
        // return.
        val currentPose = getTrackAnimationNames().get(3)
        if (currentPose == armNames.get(0)) {
            script.trackManager.play(
                3,
                SpineAnimationData(
                    idlePose,
                    false,
                    true,
                    false,
                    script.getMixDuration(currentPose),
                    Float.NaN,
                    holdPrevious = false
                )
            )
        } else if (currentPose == armNames.get(2)) {
            script.trackManager.play(
                3,
                SpineAnimationData(
                    currentPose,
                    false,
                    true,
                    true,
                    script.getMixDuration(currentPose),
                    Float.NaN,
                    holdPrevious = false
                )
            )
            script.trackManager.play(
                3,
                SpineAnimationData(
                    idlePose,
                    false,
                    true,
                    false,
                    0f,
                    Float.NaN,
                    holdPrevious = false
                )
            )
        } else if (currentPose == armNames.get(3)) {
            script.trackManager.play(
                3,
                SpineAnimationData(
                    currentPose,
                    false,
                    true,
                    true,
                    script.getMixDuration(currentPose),
                    Float.NaN,
                    holdPrevious = false
                )
            )
            script.trackManager.play(
                3,
                SpineAnimationData(
                    armNames.get(2),
                    false,
                    true,
                    true,
                    0f,
                    Float.NaN,
                    holdPrevious = false
                )
            )
            script.trackManager.play(
                3,
                SpineAnimationData(
                    idlePose,
                    false,
                    true,
                    false,
                    0f,
                    Float.NaN,
                    holdPrevious = false
                )
            )
        }
        // Then goes out from idle: poses 0 and 2 directly, pose 3 by way of pose 2. From pose 3
        // toward pose 0, for example, the plays are pose 3, pose 2, idle, pose 0.
        val trackEntry = if (nextPose == armNames.get(0)) {
            script.trackManager.play(
                3,
                SpineAnimationData(
                    nextPose,
                    false,
                    true,
                    false,
                    script.getMixDuration(idlePose),
                    Float.NaN,
                    holdPrevious = false
                )
            )
        } else if (nextPose == armNames.get(2)) {
            script.trackManager.play(
                3,
                SpineAnimationData(
                    nextPose,
                    false,
                    true,
                    false,
                    script.getMixDuration(idlePose),
                    Float.NaN,
                    holdPrevious = false
                )
            )
        } else if (nextPose == armNames.get(3)) {
            script.trackManager.play(
                3,
                SpineAnimationData(
                    armNames.get(2),
                    false,
                    true,
                    false,
                    script.getMixDuration(idlePose),
                    Float.NaN,
                    holdPrevious = false
                )
            )
            script.trackManager.play(
                3,
                SpineAnimationData(
                    nextPose,
                    false,
                    true,
                    false,
                    0f,
                    Float.NaN,
                    holdPrevious = false
                )
            )
        } else {
            null
        }
        // Throws if the last play returns no entry; otherwise completion runs updateArmTracks
        // again, so poses keep cycling while the script runs.
        checkNotNull(trackEntry)
        trackEntry.runOnComplete { onArmTracksComplete(this) }
        script.trackManager.stop(4, 0.08f)
    }

    fun tick(deltaMs: Int) {
        val script = script as? HomeHumanScript ?: return
        timeLeft -= deltaMs
        // setHeadVariation with its defaults clears the target and sets timeLeft to Int.MAX_VALUE,
        // so this fires once per countdown and the look code below then returns.
        if (timeLeft <= 0) {
            setHeadVariation(HeadVariation.RANDOM)
            updateHeadAnimation(true)
        }
        val target = target ?: return
        val idleAnims = HumanAnimations.getIdleAnimations()
        val currentAnim = getTrackAnimationNames().get(0)
        // Same body-clip-to-set mapping as updateHeadAnimation.
        val anglePrefix = when {
            currentAnim == idleAnims.get(0) || currentAnim == idleAnims.get(1) -> {
                "tracks/head2/0/"
            }

            currentAnim == "walk/0" -> {
                "tracks/head2/0/"
            }

            currentAnim == "walk/0_to_45" -> {
                "tracks/head2/45/"
            }

            currentAnim == "walk/90_to_45" -> {
                "tracks/head2/45/"
            }

            currentAnim == "walk/45" -> {
                "tracks/head2/45/"
            }

            currentAnim == "walk/45_to_90" -> {
                "tracks/head2/90/"
            }

            currentAnim == "walk/90" -> {
                "tracks/head2/90/"
            }

            currentAnim == "walk/from_45" -> {
                "tracks/head2/from_45/"
            }

            currentAnim == "walk/from_90" -> {
                "tracks/head2/from_90/"
            }

            else -> {
                null
            }
        } ?: "tracks/head2/0/"
        var prefix = anglePrefix
        // Body angle from the track 0 entry; 0 or a missing entry becomes 30.
        var baseAngle = getTrackEntries().get(0)?.let { script.getAngleByTrack(it) } ?: 0
        if (baseAngle.toFloat().absoluteValue < 1.0E-6f) {
            baseAngle = 30
        }
        // Direction in image space from the world position offset by (0, 50) toward the target,
        // with x flipped by the facing direction, then taken as an angle in degrees.
        val headImagePos =
            script.worldToImage(script.worldPosition.plus(Vector2(0f, 50f)))
        var diff =
            script.worldToImage(Vector2(target.worldX, target.worldZ)).minus(headImagePos).normalize()
        diff.getData()[0] *= MathUtils.directionSign(direction)
        val diffAngle = atan2(diff.getData()[1], diff.getData()[0]) * 57.29578f
        val turnAngle = diffAngle - baseAngle.toFloat()
        // head turn amount in [-1, 1], 45 degrees for a full turn
        val turn = min(max(turnAngle / 45f, -1f), 1f)
        // Positive turns use head_left. With a body angle of 30 and a target angle of 60, turn is
        // 0.67, giving head_left at alpha 0.67; a target angle of -30 gives -1.33, clamped to -1,
        // so head_right at full alpha.
        val side = if (turn > 0.0f) 0 else 1
        val animNames = arrayOf("head_left", "head_right")
        prefix += animNames.get(side)
        // The clip restarts only when its name changes; the alpha below is updated every tick.
        if (getTrackAnimationNames().get(4) != prefix) {
            script.trackManager.play(
                4,
                SpineAnimationData(
                    prefix,
                    false,
                    false,
                    false,
                    0f,
                    Float.NaN,
                    holdPrevious = false
                )
            )
        }
        val trackEntry = getTrackEntries().get(4)
        val alpha = abs(turn)
        trackEntry?.setAlpha(alpha)
    }

    enum class HeadVariation {
        NONE, RANDOM, RANDOM_FORWARD, TARGET
    }

    /**
     * The completion handlers rerun the matching update on the actor passed in.
     */
    companion object {
        private fun onHeadComplete(actor: HeadActor) {
            actor.updateHeadAnimation(false)
        }

        private fun onArmTracksComplete(actor: HeadActor) {
            actor.updateArmTracks()
        }

        private fun createRandom(): Random = Random(Clock.now())
    }
}
