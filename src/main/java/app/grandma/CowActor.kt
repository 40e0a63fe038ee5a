/*
 * Drives a cow in a scene: it sets up a three-track skeleton, shapes how fast walk and pasture
 * clips move the body, and keeps the cow busy with a loop of scripts. start() runs a delay of
 * 25000 to 35000; when that ends uncancelled, idleListener starts a random milking script, and
 * walkListener schedules the next delay once that script ends uncancelled. Tracks 1 and 2 carry
 * idle layers timed by two StepTimers: onTrackChanged arms or stops them from track 0's clip, and
 * updateTracks(2) plays the ones that are due.
 */
package app.grandma

import actors.SpineAnimationData
import app.landscape.script.ActorScript
import app.village.animal.AnimalActor
import kotlin.math.pow
import kotlin.random.Random
import math.MathUtil
import geom.Vector2
import rs.core.event.EventListener
import rs.lib.mp.spine.SpineTrackEntry
import util.Clock
import util.Settings
import landscape.SceneView
import scripting.DelayScript
import scripting.Script

class CowActor(private val view: SceneView) : AnimalActor(view) {
    /**
     * Casts the running script on each read, so it fails at runtime when that script is not an
     * ActorScript.
     */
    private val villageScript: ActorScript
        get() = script as ActorScript

    /**
     * Seeded from the clock on first use; the track 2 timer draws from the shared Random instead.
     */
    private val random: Random by lazy { Random(Clock.now()) }

    /** The speed of the current gait, and the clip names on the tracks. */
    private val gaitSpeed: Float get() = currentWalkSpeed
    /**
     * Read anew on each access; entry 0 is the clip on track 0.
     */
    private val trackAnimations: Array<String> get() = getTrackAnimationNames()

    /**
     * A wait for one idle track: startTime is a Clock.now() stamp in milliseconds, where 0 means
     * disarmed, and delay is in seconds.
     */
    class StepTimer(
        var delay: Float,
        var startTime: Long
    )

    /**
     * Slot i times track i + 1; track 0 carries the main clip and has no slot.
     */
    private var trackTimers = arrayOf(
        StepTimer(
            delay = 0f,
            startTime = 0
        ),
        StepTimer(
            delay = 0f,
            startTime = 0
        )
    )

    private val idleListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            // Only scripts that end without being cancelled continue the cycle of idle waits and
            // actions.
            if (!value.script.isCancelled) {
                resumeIdle()
            }
        }
    }

    private val walkListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            // A cancelled script leaves the loop stopped, since nothing else here reschedules it.
            if (!value.script.isCancelled) {
                scheduleIdle()
            }
        }
    }

    init {
        name = "cow"
        skin = "cow"
        setSkeletonFolder("cow")
        setSkeletonFiles(arrayOf("cow.skel"))
        setDefaultAnimation("walk/default")
        // One main track plus the two idle tracks that trackTimers drive.
        setTrackCount(1 + 2)
        setScale(0.124999985f)
        setActorHeight(65f)
        speed = 1.333f
        // Out of sight until a scene brings the cow in: grandma milks only a hidden cow.
        isVisible = false
    }

    override fun getAnimationDistance(animName: String): Float {
        var value: Float
        value = if (animName == "walk/end") {
            val scaledSpeed = speedScale * gaitSpeed
            // Only walk/end is measured here: the integrated value divided by gaitSpeed is passed
            // as the duration, and the resulting distance is cut by a factor of 1.4.
            var distToWalk = MathUtil.integrate(Vector2(0f, gaitSpeed), Vector2(1f, 0f))
            calcAnimDistance(animName, scaledSpeed, distToWalk / gaitSpeed) / 1.4f
        } else {
            super.getAnimationDistance(animName)
        }
        return value
    }

    override fun getTransitionSpeed(name: String, progress: Float): Float {
        var value = 0f
        // Head clips on the walk track add no motion, and this test runs before progress is
        // clamped.
        if (name.startsWith("walk/default_head")) return 0f
        // Clamping keeps the curves in range: walk/end at progress 1.5 would give -1.25 times
        // gaitSpeed, but it is read as t = 1 and gives 0.
        val t = progress.coerceIn(0f, 1f)
        if (setOf(animationNames[0], animationNames[1]).contains(name)) {
            // Pasture steps move at half the gait speed for the first 80% and then stand still.
            value = if (t < 0.8f) {
                gaitSpeed * 0.5f
            } else {
                0f
            }
        } else if (name == "walk/end") {
            val level = gaitSpeed
            // Speed falls from gaitSpeed at t = 0 to 0 at t = 1 along a square curve; at t =
            // 0.5 it is 0.75 of gaitSpeed.
            value = (0f - level) * t.pow(2) + level
        } else {
            value = super.getTransitionSpeed(name, progress)
        }
        return value
    }

    fun resetTimer(track: Int) {
        // Backdating by one second and clearing the delay lets mode 2 fire this slot on its next
        // pass unless a longer animation is still on the track; track is 1-based.
        trackTimers[track - 1].startTime = Clock.now() - 1000
        trackTimers[track - 1].delay = 0f
    }

    /**
     * Any script run this way leads back to the idle delay when it ends uncancelled.
     */
    fun runScriptWithListener(script: Script) {
        script.onFinishSignal += walkListener
        runScript(script)
    }

    fun playRandomAction() {
        // nextInt(3) yields start type 0, 1 or 2.
        playAction(random.nextInt(3))
    }

    fun playAction(startType: Int) {
        withActor { _ ->
            val script = GrandmaMilkCowActor(this, startType)
            script.onFinishSignal += walkListener
            runScript(script)
        }
    }

    fun playWalk() {
        withActor { _ ->
            val script = DefaultCowActor(this)
            script.onFinishSignal += walkListener
            runScript(script)
        }
    }

    // 0 arms the idle step timers, 1 stops the extra tracks, 2 plays the idle animations that are due
    fun updateTracks(event: Int) {
        val actorScript = villageScript
        when (event) {
            0 -> {
                // Only disarmed slots are armed, so repeated track-0 changes among walking and
                // pasture clips don't restart a running wait.
                if (trackTimers[0].startTime == 0L) {
                    trackTimers[0].startTime = Clock.now()
                    trackTimers[0].delay = MathUtil.valueInRange(GrandmaMilkCowActor.getTailWaitRange(), random.nextFloat())
                }
                if (trackTimers[1].startTime == 0L) {
                    trackTimers[1].startTime = Clock.now()
                    // Track 2 first waits between 1 and 3 seconds.
                    trackTimers[1].delay = Random.nextFloat() * 2 + 1
                }
            }
            1 -> {
                // Fades tracks 1 and 2 out with a mix of 0.2 and disarms both slots so mode 2
                // skips them.
                for (i in trackTimers.indices) {
                    actorScript.trackManager.stop(i + 1, 0.2f)
                    trackTimers[i].startTime = 0
                }
            }
            2 -> {
                val now = Clock.now()
                for (i in trackTimers.indices) {
                    val step = trackTimers[i]
                    if (step.startTime == 0L) continue
                    val track = i + 1
                    val entry = trackEntries[track]
                    // The clip still on the track lengthens the wait; an empty track counts as 0.
                    val duration = if (entry == null) 0f else entry.animationEnd - entry.animationStart
                    val elapsed = (now - step.startTime) * 0.001f
                    // Example: a clip 1.5 long, delay 2 and elapsed 3 give 1.5, not past 2, so it
                    // waits; at elapsed 4 it gives 2.5 and fires.
                    if (elapsed - duration <= step.delay) {
                        continue
                    }

                    when (track) {
                        1 -> {
                            // Picks at random among the four tail clips and walk/stay, then draws
                            // a new wait from the tail range.
                            val name = listOf(animationNames[5], animationNames[6], animationNames[7], animationNames[8], "walk/stay").random()
                            actorScript.trackManager.playEntry(track, SpineAnimationData(name, false, false))
                            step.delay = MathUtil.valueInRange(
                                GrandmaMilkCowActor.getTailWaitRange(),
                                random.nextFloat()
                            )
                        }
                        2 -> {
                            val name = trackAnimations[0]
                            // Grass pinching plays only while track 0 shows a pasture step or
                            // walk/stay; otherwise the slot just waits again, now 2 to 4 seconds.
                            if (name == animationNames[0] || name == animationNames[1] || name == "walk/stay") {
                                actorScript.trackManager.playEntry(track, SpineAnimationData(animationNames[2], true, false))
                            }
                            step.delay = Random.nextFloat() * 2 + 2
                        }
                        else -> continue
                    }

                    // Restarting the stamp makes the new delay count from this play.
                    step.startTime = Clock.now()
                }
            }
        }
    }

    override fun onTrackChanged(trackIndex: Int, data: SpineAnimationData, entry: SpineTrackEntry?) {
        // entry is the previous entry of track trackIndex, so this holds when track 0 got a new clip.
        if (trackIndex == 0 && entry != trackEntries[0]) {
            // Walking, standing and pasture clips arm the idle layers; any other clip on track 0
            // stops them.
            if (setOf("walk/default", "walk/stay", animationNames[0], animationNames[1]).contains(trackAnimations[0])) {
                updateTracks(0)
            } else {
                updateTracks(1)
            }
        }
    }

    fun start() {
        scheduleIdle()
    }

    private fun scheduleIdle() {
        // Once disposed, a finished script cannot restart the loop.
        if (isDisposed) return
        // The upper bound 35000 is exclusive.
        val timeout = random.nextLong(25000, 35000)
        val idleScript = DelayScript(timeout)
        // The delay advances on the view renderer's ticker.
        idleScript.setTicker(view.renderer.ticker)
        idleScript.onFinishSignal += idleListener
        runScript(idleScript)
    }

    private fun resumeIdle() {
        // While paused or disposed, no action runs and no delay is scheduled, so the loop stays
        // stopped until start() or another listened script runs again.
        if (isDisposed || Settings.isPaused) return
        playRandomAction()
    }

    companion object {
        fun getAnimationNames(): Array<String> = animationNames

        /**
         * The JVM name keeps this property's getter from clashing with getAnimationNames() above.
         */
        @get:JvmName("animationNames_")
        val animationNames = arrayOf(
            "pasture/default_1_step", // 0
            "pasture/default_2_step", // 1
            "pasture/default_head_pinching_grass", // 2
            "idle/head_moo", // 3
            "idle/head_up", // 4
            "idle/tail_1", // 5
            "idle/tail_2", // 6
            "idle/tail_3", // 7
            "idle/tail_4" // 8
        )
    }
}
