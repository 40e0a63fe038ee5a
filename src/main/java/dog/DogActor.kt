/*
 * Drives a Spine dog through an endless loop of idle pauses and dog scripts, and layers extra
 * animation tracks over its body animation. start() runs a random DelayScript. When it finishes
 * uncancelled, onIdleDone starts a DogIdleState, and when that finishes uncancelled, onScriptDone
 * schedules the next delay; a cancelled script or a disposed actor ends the loop. Track 0 holds
 * the body animation. onAnimationEvent picks the tail (track 1) and head (track 2) tracks from the
 * body animation's name, sitting and stickAlpha. getTransitionSpeed and getAnimDuration give the
 * ground speed and length of the start, end and turn animations.
 */
package dog

import app.landscape.script.ActorScript
import app.village.animal.AnimalActor
import util.Clock
import util.Settings
import landscape.SceneView
import math.MathUtil
import geom.Vector2
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scripting.DelayScript
import scripting.Script
import actors.Actor
import actors.SpineAnimationData
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Spine-animated dog that alternates idle delays with dog scripts.
 */
class DogActor(private val view: SceneView, body: DisplayObject) : AnimalActor(view, body) {
    var timeMs: Long = 0

    /**
     * Seeded from the clock on first use and used only for the idle delay length; every track pick
     * below uses the default Random instead.
     */
    private val random by lazy { Random(Clock.now()) }

    /**
     * When false, playHeadTrack stops head track 2 and playWalkTrack plays nothing on it, whatever
     * the approach speed.
     */
    var autoAdvance = true

    /**
     * While true, the tail is always tail_happy at speed 1 and heads come from the sitting set,
     * unless the stick is held.
     */
    var sitting = false

    /**
     * Opacity of the stick; above 0.5 the head holds the stick.
     */
    var stickAlpha = 0f
        set(value) {
            field = value
            // Only the fourth entry follows the value; the other seven stay fixed, so this setter
            // changes only how visible the stick slot is.
            getSpineObject().setSlotColorTransform(
                "Stick-stick",
                floatArrayOf(1f, 1f, 1f, field, 0f, 0f, 0f, 0f)
            )
        }

    /**
     * Ends a delay: starts a DogIdleState unless the delay was cancelled, which stops the loop.
     */
    private val onIdleDone = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            if (value.script.isCancelled) {
                return
            }
            startWalkScript()
        }
    }

    /**
     * Shared by every script started through this class, so each finished script leads to a fresh
     * idle delay.
     */
    private val onScriptDone = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            if (value.script.isCancelled) {
                return
            }
            startIdleScript()
        }
    }

    init {
        setDefaultAnimation("walk/default")
        name = NAME
        setSkeletonFolder(NAME)
        setAtlasName(NAME)
        setSkeletonFiles(arrayOf("dog.skel"))
        setExtraTrackCount(2)
        scale = SCALE
        // These speeds, 130 walking and 420 running, are the end points of the speed curves in
        // getTransitionSpeed and getAnimDuration.
        setWalkSpeed(130f)
        setRunSpeed(420f)
    }

    constructor(view: SceneView) : this(view, SpineObject(view.renderer()))


    /**
     * Throws ClassCastException if the running script is not an ActorScript, so the track methods
     * below need one in place.
     */
    private val dogScript: ActorScript
        get() = script as ActorScript

    /** The script's actor as the dog scripts name it. */
    private val ActorScript.animalActor: Actor
        get() = spineActor

    override fun onAnimationEvent(trackIndex: Int, data: SpineAnimationData, entry: SpineTrackEntry?) {
        val ds = dogScript
        // Acts on track 0 only, and only when a different entry is now on track 0 or track 2 is
        // empty, unless data asks to skip tracks.
        if (trackIndex == 0 && (entry != getTrackEntries()[0] || !ds.trackManager.hasTrack(2)) && !data.skipTracks) {

            // track 0 changed: pick new tail and head tracks at random

            getTrackEntries()[2]?.removeListener()
            // Listeners are dropped first so a walk track chained by playWalkTrack cannot restart
            // itself after the body animation changes.
            getTrackEntries()[1]?.removeListener()

            val tailTrack: Pair<String, Float> = if (sitting) {
                // always happy tail if sitting
                Pair("idle/tracks/tail_happy", 1f)
            } else {
                // Each tail has a one-in-three chance; tail_happy then runs at a time scale from
                // 0.4 to 0.6, the others at 1.
                listOf(
                    Pair("idle/tracks/tail_1", 1f),
                    Pair("idle/tracks/tail_2", 1f),
                    Pair("idle/tracks/tail_happy", 0.4f + Random.nextFloat() * 0.2f)
                )
                    .random(Random)
            }

            // pick head track based on current state
            val headTrack: Pair<String, Boolean> = if (stickAlpha > 0.5f) {
                Pair("idle/tracks/head_stick", true)
            } else if (sitting) {
                listOf(
                    "idle/tracks/head_2" to false,
                    "idle/tracks/head_barks" to false,
                    "idle/tracks/head_breath" to false
                )
                    .random(Random)
            } else {
                // The head name follows the script actor's prefix; a prefix of "walk" gives
                // "walk/tracks/default_head".
                listOf(
                    ds.animalActor.getAnimationPrefix() + "/tracks/default_head" to false,
                    "idle/tracks/head_barks" to false
                )
                    .random(Random)
            }

            // The first matching set wins, so "run/run_walk" gets a walk track here and
            // "run/walk_run" gets a head track in the next branch.
            if (setOf("run/run_walk", "walk/default", "walk/stay").contains(getTrackAnimationNames()[0])) {
                playWalkTrack(data.mixDuration)
            } else if (setOf("run/walk_run", "run/default").contains(getTrackAnimationNames()[0])) {
                playHeadTrack(data.mixDuration)
            } else if (setOf(
                    "walk/start",
                    "walk/end",
                    "run/start",
                    "run/end",
                    "run/walk_run",
                    "run/run_walk"
                ).contains(getTrackAnimationNames()[0])
            ) {
                // During start and end animations only the stick head is replayed, with the body's
                // reverse flag; other heads are left alone.
                if (stickAlpha > 0.5f) {
                    ds.trackManager.playEntry(
                        2,
                        SpineAnimationData(headTrack.first, headTrack.second, false, data.reverse, 0f, data.mixDuration)
                    )
                }
            } else if (getTrackAnimationNames()[0].startsWith("idle/") && !getTrackAnimationNames()[0].startsWith("idle/new")) {
                // Idle bodies, except those under "idle/new", get a tail and lose the head; a NaN
                // or infinite mix falls back to 0.3 s.
                ds.trackManager.playEntry(
                    1,
                    SpineAnimationData(tailTrack.first, true, false, data.reverse, 0.0f, data.mixDuration)
                )
                ds.trackManager.stop(
                    2,
                    if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.3f else data.mixDuration
                )
                // Set after playEntry so the chosen time scale lands on the new tail entry.
                getTrackEntries()[1]?.timeScale = tailTrack.second
            } else if (getTrackAnimationNames()[0] == SHUFFLE_ANIMS[0]) {
                // The first shuffle animation drops the tail and plays the second shuffle
                // animation on the head track.
                ds.trackManager.stop(1, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.2f else data.mixDuration)
                ds.trackManager.playEntry(
                    2,
                    SpineAnimationData(SHUFFLE_ANIMS[1], false, false)
                )
            } else if (getTrackAnimationNames()[0].startsWith("walk/turn")) {
                ds.trackManager.stop(1, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
                ds.trackManager.stop(2, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
            } else if (getTrackAnimationNames()[0] == "run/turn") {
                ds.trackManager.stop(1, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
                ds.trackManager.stop(2, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
            } else {
                // Any other body animation keeps the tail and stops only the head.
                ds.trackManager.stop(2, if (data.mixDuration.isInfinite() || data.mixDuration.isNaN()) 0.35f else data.mixDuration)
            }
        }
    }

    private fun playHeadTrack(duration: Float) {
        val ds = dogScript
        var headTrack: Pair<String, Boolean> =
            if (stickAlpha > 0.5f) Pair("idle/tracks/head_stick", true)
            else if (sitting) HEAD_TRACKS.random(Random) to false
            else listOf(
                ds.animalActor.getAnimationPrefix() + "/tracks/default_head" to false,
                "idle/tracks/head_barks" to false
            )
                .random(Random)


        var approachSpeed: Float
        val actorScale = ds.actorScale
        approachSpeed = ds.getApproachSpeed()
        var trackDuration = getSpineObject().state.getAnimationDuration(headTrack.first)
        var trackSpeed = ds.getAnimationSpeed(2, headTrack.first)
        // Plays only if the approach speed exceeds the head track's duration over actor scale
        // times track speed; duration 2, scale 0.5 and speed 2 give a threshold of 2, so 3 plays
        // and exactly 2 stops the head track.
        if ((approachSpeed > trackDuration / (actorScale * trackSpeed)) and autoAdvance) ds.trackManager.playEntry(
            2,
            SpineAnimationData(
                headTrack.first,
                headTrack.second,
                false,
                false,
                0f,
                duration
            )
        ) else {
            if (duration.isInfinite() || duration.isNaN()) ds.trackManager.stop(2, 0.1f) else ds.trackManager.stop(
                2,
                duration
            )
        }
        // The tail is stopped on either path, so running never keeps a tail track.
        ds.trackManager.stop(1, 0.1f)
    }

    private fun playWalkTrack(duration: Float = Float.NaN) {
        val ds = dogScript
        var headTrack: Pair<String, Boolean> =
            if (stickAlpha > 0.5f) Pair("idle/tracks/head_stick", true)
            else if (sitting)
                HEAD_TRACKS.random(Random) to false
            else {
                WALK_TRACKS.random(Random) to false
            }

        var approachSpeed: Float
        val actorScale = ds.actorScale
        approachSpeed = ds.getApproachSpeed()
        var trackDuration = getSpineObject().state.getAnimationDuration(headTrack.first)
        var trackSpeed = ds.getAnimationSpeed(2, headTrack.first)
        // Uses >= where playHeadTrack uses >, so a value equal to the threshold still plays here;
        // if the test fails, track 2 is left as it is.
        if ((approachSpeed >= trackDuration / (actorScale * trackSpeed)) and autoAdvance) {
            val trackEntry = ds.trackManager.playEntry(
                2,
                SpineAnimationData(
                    headTrack.first,
                    headTrack.second,
                    false,
                    false,
                    0f,
                    duration
                )
            )
            // event type 3: continue with another random walk track
            trackEntry?.setListener { _: SpineAnimationState, eventType: Int, _: SpineTrackEntry, _: String ->
                if (eventType == 3) {
                    // Called with the default NaN mix; the chain goes on until onAnimationEvent
                    // removes the listener.
                    playWalkTrack()
                }
            }
        }
        ds.trackManager.stop(1, 0.1f)
    }

    override fun getTransitionSpeed(name: String, progress: Float): Float {
        // Progress is clamped to [0, 1] in every branch except the
        // "entrance_script/turn_walking_start" branch, which reads the raw value.
        val t = progress.coerceIn(0f, 1f)
        var speed: Float
        if (name == "walk/start") {
            speed = 0f
            // Grows with the square root of progress: t = 0.25 gives 130 × 0.5 = 65.
            speed += getWalkSpeed() * sqrt(t)
            return speed
        } else if (name == "walk/end") {
            // Full walk speed until WF_END_IDLE_TRACK_DIV, then linear to 0 at t = 1; halfway
            // through that stretch gives 65.
            if (t < WF_END_IDLE_TRACK_DIV) {
                return getWalkSpeed()
            }
            speed = MathUtil.inverseLerp(
                t,
                WF_END_IDLE_TRACK_DIV,
                1f
            )
            val target = getWalkSpeed()
            return speed * (0f - target) + target
        } else if (name == "run/end") {
            if (t < RF_END_IDLE_TRACK_DIV) {
                // At t = 0 this gives 420, and at t = 0.30555555 it gives 130.
                speed = MathUtil.inverseLerp(t, 0f, 0.30555555f)
                val target = getRunSpeed()
                return speed * (getWalkSpeed() - target) + target
            } else {
                speed =
                    MathUtil.inverseLerp(t, RF_END_IDLE_TRACK_DIV, 1f)
                val target = getWalkSpeed()
                return speed * (0f - target) + target
            }
        } else if (name == "walk/stay") return 0f else if (name == SHUFFLE_ANIMS[0]) {
            speed =
                if (t < 0.36363637f) getRunSpeed() else getWalkSpeed()
            // Run speed for the first 0.36363637 of the jump, walk speed after, both scaled by
            // track 0's time scale; checkNotNull throws if track 0 has no entry.
            return speed * checkNotNull(getTrackEntries()[0]).timeScale
        } else {
            if (name == "entrance_script/start_run" ||
                name == "entrance_script/run" ||
                name == "entrance_script/end_run" ||
                name == "entrance_script/walking"
            ) {
                return 40f
            } else if (name == "entrance_script/turn_walking_start") {
                // Falls linearly from 40 at progress 0 to 0 at progress 1.
                return (1 - progress) * 40
            }
            return super.getTransitionSpeed(name, progress)
        }
    }

    override fun getAnimDuration(name: String): Float {
        var duration: Float
        if (name == "walk/end") {
            val transition = MathUtil.integrate(
                Vector2(WF_END_IDLE_TRACK_DIV, getWalkSpeed()),
                Vector2(1f, 0f)
            )
            // The walk part is 130 × 0.89285713 ≈ 116.07; the ramp covers the remaining 0.10714287
            // of progress down to 0.
            val distance = getWalkSpeed() * WF_END_IDLE_TRACK_DIV + transition
            duration = estimateDuration(name, getWalkSpeed() * getSpeedFactor(), distance / getWalkSpeed()) / 1.4f
        } else if (name == "run/end") {
            // The three segments tile the progress range: 0.30555555 + 0.5277778 = 0.8333333,
            // which is RF_END_IDLE_TRACK_DIV, and the last ramp runs from there to 1. This matches
            // the curve in getTransitionSpeed.
            val distance = MathUtil.integrate(
                Vector2(0f, getRunSpeed()),
                Vector2(0.30555555f, getWalkSpeed())
            ) + getWalkSpeed() * 0.5277778f + MathUtil.integrate(
                Vector2(RF_END_IDLE_TRACK_DIV, getWalkSpeed()),
                Vector2(1f, 0f)
            )
            duration = estimateDuration(name, getRunSpeed(), distance / getRunSpeed())
        } else {
            duration = super.getAnimDuration(name)
        }
        return duration
    }

    fun runScriptWithEnd(script: Script) {
        // The listener is added before runScript so a finish that happens during the call is not
        // missed.
        script.onFinishSignal.addListener(onScriptDone)
        runScript(script)
    }

    /**
     * Run idle script.
     */
    fun playIdle() {
        // Runs the same DogIdleState as startWalkScript, but without the disposal check.
        withActor { _: Actor ->
            val s =
                DogIdleState(this)
            s.onFinishSignal.addListener(onScriptDone)
            runScript(s)
        }
    }

    /**
     * Run roaming script.
     */
    fun runWalkAction() {
        withActor { _: Actor ->
            val s =
                DogRunBehavior(this)
            s.onFinishSignal.addListener(onScriptDone)
            runScript(s)
        }
    }

    private fun startIdleScript() {
        // Stops the loop once the actor is disposed, even when a finishing script calls back.
        if (isDisposed) {
            return
        }
        val idleDelay = if (!Settings.isDebug) {
            // nextLong excludes the upper bound, so the pause is 1000 to 4999 ms; debug builds
            // always wait 1000 ms.
            random.nextLong(1000L, 5000L)
        } else 1000L

        val delay = DelayScript(idleDelay)
        // Ticks on the stage's ticker, so the delay advances with stage frames.
        delay.setTicker(view.getStage().ticker)
        delay.onFinishSignal.addListener(onIdleDone)
        runScript(delay)
    }

    private fun startWalkScript() {
        if (isDisposed) return
        withActor { _: Actor ->
            val s =
                DogIdleState(this)
            s.onFinishSignal.addListener(onScriptDone)
            runScript(s)
        }
    }

    fun start() {
        // The loop opens with a pause, not with a dog script.
        startIdleScript()
    }

    /** Runs [block] once the dog is ready, its direction set on the skeleton (GrandpaDogPlay). */
    fun onDirectionSynced(block: (Actor) -> Unit) = withActor(block)

    /** The dog script running now: the innermost running child of the actor's script. */
    val currentScript: Script?
        get() {
            var s = script
            // Descends only through DogScript levels and stops at a missing or non-running child;
            // it returns null if the actor has no script.
            while (s is DogScript) {
                val child = s.childScript
                if (child == null || !child.isRunning) break
                s = child
            }
            return s
        }

    /** The dog sits by grandpa in the fetch game and can be petted. */
    fun isMoveAvailable(): Boolean = sitting && !isDisposed

    companion object {
        /**
         * Returns the array itself, not a copy, so writing to it changes SHUFFLE_ANIMS.
         */
        fun getIdleAnims(): Array<String> = SHUFFLE_ANIMS

        private const val NAME = "dog"

        /**
         * DogIdleState.onEnter checks the actor's scale against this within 1e-6.
         */
        const val SCALE = 0.09374999f

        /**
         * The progress fractions of walk/end and run/end at which the last slowdown to zero
         * begins.
         */
        private const val WF_END_IDLE_TRACK_DIV: Float = 0.89285713f
        private const val RF_END_IDLE_TRACK_DIV: Float = 0.8333333f


        /**
         * Order matters: entries 0 and 1 are read by index in onAnimationEvent and
         * getTransitionSpeed.
         */
        val SHUFFLE_ANIMS: Array<String> = arrayOf(
            "jump/default",
            "jump/default_head_stick",
            "idle/tracks/head_stick_up",
            "idle/sniffing",
            "idle/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "sit/start",
            "idle/lie_down",
            "idle/digs_active",
            "idle/digs",
            "idle/howls",
            "idle/be_friends",
            "sit/end",
            "idle/new/eat_sausage",
            "sit/default",
            "idle/new/petting_grandpa",
            "idle/new/petting_grandma",
            "idle/lie_default",
            "idle/new/eat_long",
            "idle/new/eat_short"
        )

        /**
         * Picked uniformly for head track 2 while walking, when the dog is neither sitting nor
         * holding the stick.
         */
        private val WALK_TRACKS: Array<String> = arrayOf(
            "walk/tracks/11_track",
            "walk/tracks/12_track",
            "walk/tracks/21_track",
            "walk/tracks/22_track",
            "walk/tracks/31_track",
            "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track",
            "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track"
        )

        /**
         * The sitting head set used by playHeadTrack and playWalkTrack; onAnimationEvent repeats
         * the same three names inline.
         */
        private val HEAD_TRACKS: Array<String> = arrayOf(
            "idle/tracks/head_2",
            "idle/tracks/head_barks",
            "idle/tracks/head_breath"
        )
    }
}
