/*
 * Sets up the cat's skeleton actor and runs an endless idle loop. start() runs a random delay;
 * when that delay finishes without being cancelled, an idle script plays, and when the idle script
 * finishes without being cancelled, the next delay starts. Scripts given to setBehavior or
 * scheduleIdleScript join the same loop, because they also start the delay when they finish.
 * Cancelling any script in the chain breaks the loop, and disposal stops it at the next step.
 * Per-animation speeds make stop, run-to-walk and idle clips move the body in step with the clip.
 */
package app.cat.behavior

import app.village.animal.AnimalActor
import kotlin.math.pow
import kotlin.random.Random
import rs.core.event.EventListener
import landscape.SceneView
import scripting.DelayScript
import scripting.Script
import rs.lib.mp.gl.actor.SpineActor
import util.Clock
import util.Settings

class Cat (private val view: SceneView) : AnimalActor(view) {
    var pose: CatPose = CatPose.STAND
    /**
     * Millisecond timestamps that the bench choice in CatBehavior compares with
     * TimeUtil.currentTimeMs(); at 0 the cooldown has long passed.
     */
    var lastBenchTime: Long = 0
    var lastMilkTime: Long = 0
    var lastSceneTime: Long = 0

    init {
        name = "cat"
        setSkeletonFolder("cat")
        setAtlasName("cat")
        setSkeletonFiles(arrayOf("cat.skel"))
        setDefaultAnimation("walk/default")
        setTrackCount(2)
        setScale(0.32812497f)
        setWalkSpeed(60f)
        setRunSpeed(400f)
        setRotationMode(SpineActor.RotationMode.BY_ANIMATION)
    }

    /**
     * For stop clips the length is a distance: speed times the part of the clip in which the body
     * still moves. The cut-offs 0.75 and 0.3 match getTransitionSpeed. Walk speed is scaled by the
     * speed scale, run speed is not.
     */
    override fun getAnimationLength(animName: String): Float {
        if (animName == "walk/stop") {
            val walkSpeed = getWalkSpeed() * getSpeedScale()
            return calcAnimDistance(animName, walkSpeed, 0.75f)
        }
        if (animName == "run/stop") {
            return calcAnimDistance(animName, getRunSpeed(), 0.3f)
        }
        return super.getAnimationLength(animName)
    }

    /**
     * Track clips keep the body in place. The stop clips move only before their cut-off, and the
     * idle clips move only near their end.
     */
    override fun getTransitionSpeed(name: String, t: Float): Float {
        if (name.startsWith("walk/tracks")) {
            return 0f
        }
        val walkSpeed = getWalkSpeed() * getSpeedScale()
        when (name) {
            "run/run_walk" -> {
                val runSpeed = getRunSpeed()
                // Smoothstep of t, cube-rooted so the speed falls from run to walk early in the
                // clip; t = 0.5 gives about 0.79 of the way.
                return runSpeed + (walkSpeed - runSpeed) * (t * t * (3 - 2 * t))
                    .toDouble().pow((1 / 3f).toDouble()).toFloat()
            }
            "walk/stop" -> return if (t < 0.75f) walkSpeed else 0f
            "run/stop" -> return if (t < 0.3f) getRunSpeed() else 0f
            "idle/shakes_off" -> return if (t > 0.75f) walkSpeed else 0f
            "idle/turn_back_and_back" -> return if (t > 0.8f) walkSpeed else 0f
        }
        return super.getTransitionSpeed(name, t)
    }

    /**
     * The finish listener sends control back to the wait timer, so an outside behavior resumes the
     * idle loop when it ends.
     */
    fun setBehavior(script: Script) {
        script.onFinishSignal.addListener(waitEndListener)
        runScript(script)
    }

    fun playIdle() {
        scheduleScript(CatIdleScript(this))
    }

    private fun scheduleScript(script: Script) {
        whenReady {
            script.onFinishSignal.addListener(waitEndListener)
            runScript(script)
        }
    }

    fun scheduleIdleScript() {
        whenReady {
            val script = CatScheduledScript(this)
            script.onFinishSignal.addListener(waitEndListener)
            runScript(script)
        }
    }

    /**
     * The delay comes from nextLong(1000, 5000), so 1000 to 4999 ms, or a fixed 1000 ms in quick
     * mode. The stage ticker drives it, so it advances only as the stage ticks.
     */
    private fun startWaitTimer() {
        if (isDisposed) return
        val delayTime = if (!Settings.quickMode) random.nextLong(1000L, 5000L) else 1000L
        val script = DelayScript(delayTime)
        script.setTicker(view.getStage().ticker)
        script.onFinishSignal.addListener(idleEndListener)
        runScript(script)
    }

    private fun handleIdleEnd() {
        if (isDisposed) return
        playIdle()
    }

    fun start() {
        if (Settings.disableAnimals) return
        startWaitTimer()
    }

    /**
     * Lazy and seeded from the clock, so each cat draws its own delay sequence.
     */
    private val random: Random by lazy {
       createRandom()
    }

    private val idleEndListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            // A cancelled delay must not start an idle script, or a stopped cat would come back to
            // life.
            if (value.script.isCancelled) return
            handleIdleEnd()
        }
    }

    private val waitEndListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            if (value.script.isCancelled) return
            startWaitTimer()
        }
    }

    companion object {
        private fun createRandom(): Random {
            return Random(Clock.now())
        }
    }
}
