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
    private val villageScript: ActorScript
        get() = script as ActorScript

    private val config: Random by lazy { Random(Clock.now()) }

    /** The speed of the current gait, and the clip names on the tracks. */
    private val currentLevel: Float get() = currentWalkSpeed
    private val trackAnimations: Array<String> get() = getTrackAnimationNames()

    class StepTimer(
        var delay: Float,
        var startTime: Long
    )

    private var stepStates = arrayOf(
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
            val degreeScale = speedScale * currentLevel
            var distToWalk = MathUtil.integrate(Vector2(0f, currentLevel), Vector2(1f, 0f))
            calcAnimDistance(animName, degreeScale, distToWalk / currentLevel) / 1.4f
        } else {
            super.getAnimationDistance(animName)
        }
        return value
    }

    override fun getTransitionSpeed(name: String, f: Float): Float {
        var value = 0f
        // Head overlays never move the cow.
        if (name.startsWith("walk/default_head")) return 0f
        val t = f.coerceIn(0f, 1f)
        if (setOf(animationNames[0], animationNames[1]).contains(name)) {
            // Pasture steps move at half the current level for the first 80% and then stand still.
            value = if (t < 0.8f) {
                currentLevel * 0.5f
            } else {
                0f
            }
        } else if (name == "walk/end") {
            val level = currentLevel
            // Speed falls from currentLevel at t = 0 to 0 at t = 1 along a square curve; at t =
            // 0.5 it is 0.75 of currentLevel.
            value = (0f - level) * t.pow(2) + level
        } else {
            value = super.getTransitionSpeed(name, f)
        }
        return value
    }

    fun setFlag(n: Int) {
        // Backdating by one second and clearing the delay lets mode 2 fire this slot on its next
        // pass unless a longer animation is still on the track; n is 1-based.
        stepStates[n - 1].startTime = Clock.now() - 1000
        stepStates[n - 1].delay = 0f
    }

    fun runScriptWithListener(script: Script) {
        script.onFinishSignal += walkListener
        runScript(script)
    }

    fun playRandomAction() {
        // Action index is 0, 1 or 2.
        playAction(config.nextInt(3))
    }

    fun playAction(actionIdx: Int) {
        withActor { _ ->
            val script = GrandmaMilkCowActor(this, actionIdx)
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
    fun clearFlag(action: Int) {
        val birdScript = villageScript
        when (action) {
            0 -> {
                if (stepStates[0].startTime == 0L) {
                    stepStates[0].startTime = Clock.now()
                    stepStates[0].delay = MathUtil.valueInRange(GrandmaMilkCowActor.randomRange(), config.nextFloat()).toFloat()
                }
                if (stepStates[1].startTime == 0L) {
                    stepStates[1].startTime = Clock.now()
                    // The first wait on track 2 is 1 to 3 seconds, shorter than later ones.
                    stepStates[1].delay = Random.nextFloat() * 2 + 1
                }
            }
            1 -> {
                for (i in stepStates.indices) {
                    // Each extra track fades out over 0.2 s and its timer is disarmed, so mode 0
                    // can arm it fresh later.
                    birdScript.trackManager.stop(i + 1, 0.2f)
                    stepStates[i].startTime = 0
                }
            }
            2 -> {
                val time = Clock.now()
                for (i in stepStates.indices) {
                    val step = stepStates[i]
                    if (step.startTime == 0L) continue
                    val t = i + 1
                    // Slot i drives Spine track i + 1, so track 0 stays with the walking or
                    // pasture animation.
                    val entry = trackEntries[t]
                    val duration = if (entry == null) 0f else entry.animationEnd - entry.animationStart
                    val delay = (time - step.startTime) * 0.001f
                    // A slot fires only once the time since arming, less the length of the
                    // animation now on its track, exceeds its delay; with no entry the length
                    // counts as 0, so a 3 s delay fires 3 s after arming.
                    if (delay - duration <= step.delay) {
                        continue
                    }

                    when (t) {
                        1 -> {
                            val name = listOf(animationNames[5], animationNames[6], animationNames[7], animationNames[8], "walk/stay").random()
                            birdScript.trackManager.playEntry(t, SpineAnimationData(name, false, false))
                            step.delay = MathUtil.valueInRange(
                                GrandmaMilkCowActor.randomRange(),
                                config.nextFloat()
                            ).toFloat()
                        }
                        2 -> {
                            val name = trackAnimations[0]
                            // The head animation on track 2 plays only while track 0 shows a
                            // pasture step or walk/stay, so it never overlays other body
                            // animations.
                            if (name == animationNames[0] || name == animationNames[1] || name == "walk/stay") {
                                birdScript.trackManager.playEntry(t, SpineAnimationData(animationNames[2], true, false))
                            }
                            // Track 2 waits 2 to 4 seconds before it may play the grass animation
                            // again.
                            step.delay = Random.nextFloat() * 2 + 2
                        }
                        else -> continue
                    }

                    // Re-arming from now restarts the wait, so the next check measures from this
                    // play.
                    step.startTime = Clock.now()
                }
            }
        }
    }

    override fun onTrackChanged(n: Int, data: SpineAnimationData, entry: SpineTrackEntry?) {
        val turnEntry = trackEntries[0]
        // entry is the previous entry of track n, so this holds when track 0 got a new clip.
        if (n == 0 && entry != trackEntries[0]) {
            if (setOf("walk/default", "walk/stay", animationNames[0], animationNames[1]).contains(trackAnimations[0])) {
                clearFlag(0)
            } else {
                clearFlag(1)
            }
        }
    }

    fun start() {
        scheduleIdle()
    }

    private fun scheduleIdle() {
        if (isDisposed) return
        // Waits 25 to 35 seconds between random actions; the upper bound is exclusive.
        val timeout = config.nextLong(25000, 35000)
        val idleScript = DelayScript(timeout)
        idleScript.setTicker(view.renderer.ticker)
        idleScript.onFinishSignal += idleListener
        runScript(idleScript)
    }

    private fun resumeIdle() {
        // No action starts while paused or after disposal, and the cycle then stops since no new
        // wait is scheduled.
        if (isDisposed || Settings.isPaused) return
        playRandomAction()
    }

    companion object {
        fun getAnimationNames(): Array<String> = animationNames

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
