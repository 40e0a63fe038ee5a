/*
 * Drives a spine horse actor in the village scene, choosing what it does next and layering extra
 * animations over its base animation. Behaviour runs as a chain of scripts. start plays scenario 7
 * or waits a random 60–240 s through a DelayScript. That wait ends in handleTapAction, which plays
 * a scenario, and each scenario, idle or custom script re-arms startRandomWalk through
 * walkListener when it finishes. Track 0 holds the base animation, while tracks 1 and 2 carry tail
 * and head overlays. Their timing is kept in trackTimers: onAnimationEvent starts or stops those
 * timers, and updateTracks(2) fires an overlay once a timer has run out. The speed overrides shape
 * how fast the horse moves during the walk/end, run/end, pasture and run/walk_run transitions.
 */
package horse

import actors.Actor
import actors.SpineAnimationData
import app.village.animal.AnimalActor
import landscape.SceneView
import math.MathUtil
import geom.Vector2
import random.WeightedRandom
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineTrackEntry
import scripting.DelayScript
import scripting.Script
import util.Clock
import util.Settings
import app.landscape.script.ActorScript
import village.WorldModel
import app.landscape.script.VillageLandscape
import kotlin.math.pow
import kotlin.random.Random
import kotlin.random.nextInt

class Horse(private val childView: SceneView) : AnimalActor(childView) {


    /**
     * Seeded with the current time plus the hash code, so horses created at the same moment still
     * get different sequences.
     */
    private val random by lazy { Random(Clock.now() + hashCode()) }
    /**
     * Fires when the random wait from startRandomWalk ends; a cancelled wait is ignored so that
     * stop or a new script does not trigger an action.
     */
    private val scheduleListener = EventListener<Script.ScriptEvent> {
        if (it.script.isCancelled) return@EventListener
        handleTapAction()
    }
    /**
     * Added once to every scenario, idle and custom script, so whichever one finishes starts the
     * next random wait.
     */
    private val walkListener = EventListener<Script.ScriptEvent> {
        if (it.script.isCancelled) return@EventListener
        startRandomWalk()
    }
    /**
     * Index 0 times track 1 (tail) and index 1 times track 2 (head). A startTime of 0 means that
     * timer is stopped.
     */
    private var trackTimers = arrayOf(TrackTimer(0f, 0), TrackTimer(0f, 0))
    private var skinIndex = 0
    private val worldModel: WorldModel

    val idleScriptActive: Boolean
        get() {
            // True only while the current script is a running HorseBase.
            val item = getScript()
            val horseBase = if (item is HorseBase) item else null
            return horseBase?.isRunning ?: false
        }

    val isNearHome: Boolean
        get() {
            val item = getScript()
            val horseBase = if (item is HorseBase) item else null
            if (horseBase == null) {
                return false
            }
            else if (!horseBase.isRunning) {
                return false
            }
            else {
                // Finds the path-grid node nearest the horse's XZ position among the road nodes;
                // the horse counts as near home when that node is less than 50 units away.
                val grid = horseBase.pathGrid
                val roadNodes = this.worldModel.roadNodes
                return grid.getNode(grid.findNearestNode(worldPositionXZ, roadNodes)).position.minus(worldPositionXZ).length() < 50.0f
            }
        }


    override fun doStageAdded() {
        super.doStageAdded()
        this.onTap.addListener(tapHandler)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        this.onTap.remove(tapHandler)
    }

    override fun getAnimationDistance(animName: String): Float {
        // For walk/end the distance uses walk speed times the speed factor. For run/end it uses
        // the plain run speed. The extra MathUtil.integrate argument is the ramp between the given
        // time/speed points divided by the same speed.
        val baseDistance = this.getWalkSpeed() * this.getSpeedFactor()
        var animDistance: Float
        var k = 3.0f
        if (animName == "walk/end") {
            animDistance = this.calcAnimDistance(
                animName,
                baseDistance,
                MathUtil.integrate(Vector2(0.4f, this.getWalkSpeed()), Vector2(0.825f, 0.0f)) / this.getWalkSpeed()
            )
        }
        else if (animName == "run/end") {
            animDistance = this.calcAnimDistance(
                animName,
                this.getRunSpeed(), MathUtil.integrate(Vector2(0.3f, this.getRunSpeed()), Vector2(0.82f, 0.0f)) / this.getRunSpeed()
            )
            // The run ending is scaled by 1.6 instead of the 3.0 used for walk/end.
            k = 1.6f
        }
        else {
            return super.getAnimationDistance(animName)
        }
        return animDistance * k
    }

    override fun getTransitionSpeed(name: String, progress: Float): Float {
        val t = progress.coerceIn(0.0f, 1.0f)
        val walkSpeed = getWalkSpeed() * getSpeedFactor()
        val speed: Float
        if (name == "run/end") {
            // Run speed falls off with the fourth root of l: at l = 0.0625 the root is 0.5, so the
            // speed is half the run speed, and at l = 1 it reaches 0.
            val l = MathUtil.inverseLerp(t, 0.3f, 0.82f)
            val runSpeed = getRunSpeed()
            speed = runSpeed + (0.0f - runSpeed) * l.pow(0.25f)
        }
        else if (name == "walk/end") {
            // Linear slowdown from the factored walk speed down to 0.
            speed = walkSpeed + (0.0f - walkSpeed) * MathUtil.inverseLerp(t, 0.4f, 0.825f)
        }
        else if (setOf(animationNames[0], animationNames[1]).contains(name)) {
            // Pasture stepping moves at a quarter of the walk speed, and here the speed factor is
            // not applied.
            speed = getWalkSpeed() * 0.25f
        }
        else if (name == "run/walk_run") {
            // Quadratic ease-in from walk to run: at t = 0.5 the speed is the walk speed plus a
            // quarter of the gap to the run speed.
            speed = walkSpeed + (getRunSpeed() - walkSpeed) * (t * t)
        }
        else {
            speed = super.getTransitionSpeed(name, progress)
        }
        return speed
    }

    init {
        this.setName("horse")
        this.setSkeletonFolder("horse")
        this.setAtlasName("horse")
        this.setSkeletonFiles(arrayOf("horse.skel"))
        this.setDefaultAnimation("walk/default")
        // One base track plus the two overlay tracks timed by trackTimers.
        this.setTrackCount(1 + 2)
        this.setScale(0.125f * 0.9999999f)
        this.setActorWidth(170.0f)
        // Out of sight until a scene brings the horse in.
        this.isVisible = false
        // Throws ClassCastException if the view's landscape is not a VillageLandscape; worldModel
        // supplies the road nodes, the debug flag and the grandpa actor.
        this.worldModel = (childView.landscape as VillageLandscape).life
    }

    fun resetTimer(trackIndex: Int) {
        // trackIndex must be 1 or 2; 0 would index -1 and throw.
        val timerIndex = trackIndex - 1
        // Backdating the start by 1 s with a zero duration makes updateTracks(2) fire this track
        // as soon as the elapsed second exceeds the clip length, for example at once when the
        // current clip is 0.4 s long.
        trackTimers[timerIndex].startTime = Clock.now() - 1000
        trackTimers[timerIndex].duration = 0f
    }

    fun runCustomScript(script: Script) {
        // The random-walk loop resumes after the custom script finishes.
        script.onFinishSignal.addOnce(walkListener)
        runScript(script)
    }

    fun playAnimationAt(startType: Int, onAir: Boolean = false) {
        whenReady { Horse.createAnimationScript(this, startType, onAir, it) }
    }

    fun playRandomIdle(onAir: Boolean = false) {
        // Start types 0, 1 and 6 are picked with equal chance; the horse's own random field is not
        // used here.
        playAnimationAt(listOf(0, 1, 6).random(Random), onAir)
    }

    fun playSeasonalIdle(onAir: Boolean = false) {
        var winter = false

        if (childView.context.seasonState.seasonId == "winter") {
            winter = true
        }
        // Winter picks type 4 or 5, other seasons pick 2 or 3; createAnimationScript treats all
        // four as seasonal.
        var startTypes = if (winter) listOf(4, 5) else listOf(2, 3)
        this.playAnimationAt(startTypes.random(Random), onAir)
    }

    fun playWalk() {
        whenReady { Horse.createIdleScript(this, it) }
    }

    fun startRandomWalk() {
        if (isDisposed) return
        // Waits between 60000 and 240000 inclusive before scheduleListener triggers the next
        // action.
        val delay: Long = random.nextInt(idleDelayRange).toLong()
        var script = DelayScript(delay)
        script.setTicker(childView.renderer.ticker)
        script.onFinishSignal.addOnce(scheduleListener)
        // runScript receives the delay, so the wait itself is the horse's current script.
        this.runScript(script)
    }

    fun updateTracks(updateEvent: Int) {
        val script = getScript()
        val actorScript = if (script is ActorScript) script else null
        // Overlay tracks are only managed while the current script is an ActorScript, since its
        // trackManager plays and stops them.
        if (actorScript == null) return
        when (updateEvent) {
            0 -> {
                if (this.trackTimers[0].startTime == 0L) {
                    this.trackTimers[0].startTime = Clock.now()
                    // The integer part of 4 times a value below 1 is 0 to 3, so the tail timer
                    // waits 8, 9, 10 or 11 seconds.
                    trackTimers[0].duration = durationRange.start + ((durationRange.endInclusive - durationRange.start) * random.nextFloat()).toInt()
                }
                if (this.trackTimers[1].startTime == 0L) {
                    this.trackTimers[1].startTime = Clock.now()
                    // The head timer's first wait is a float between 1 and 3 seconds.
                    trackTimers[1].duration = 1.0f + Random.nextFloat() * 2.0f
                }
                return
            }
            1 -> {
                var i: Int = 0
                val length = this.trackTimers.size
                while (i < length) {
                    val trackManager = actorScript.trackManager
                    val track = i + 1
                    // Both overlay tracks fade out over 0.2 and their timers are marked stopped,
                    // so a later updateTracks(0) starts them fresh.
                    trackManager.stop(track, 0.2f)
                    this.trackTimers[i].startTime = 0L
                    i = track
                }
                return
            }
            2 -> {
                val timerCount = this.trackTimers.size
                val currentTime = Clock.now()
                for (index in 0 until timerCount) {
                    var timer = this.trackTimers[index]
                    var track = index + 1
                    if (timer.startTime != 0L) {
                        val animation = getTrackEntries()[track]
                        // A track with no entry counts as a zero-length clip.
                        var clipLength = if (animation == null) 0f else animation.getAnimationEnd() - animation.getAnimationStart()
                        val elapsedMs = (currentTime - timer.startTime).toFloat()
                        // The clip length is subtracted from the wait, so the pause counts from
                        // the clip's end: started 10 s ago with a 1.5 s clip, the track has waited
                        // 8.5 s and does not fire against a 9 s duration.
                        val secondsWaited = (elapsedMs * 0.001f) - clipLength
                        if (!(secondsWaited <= timer.duration)) {
                            if (track != 1) {
                                if (track != 2) continue
                                // Head overlays are skipped while a HorseScenario has the horse on
                                // a vehicle, but the timer below is still re-armed.
                                if (actorScript !is HorseScenario || !actorScript.isOnVehicle) {
                                    val baseAnim = getTrackAnimationNames()[0]
                                    // While running, the head track only plays the waving_mane
                                    // animation, without looping.
                                    if (baseAnim == "run/default") {
                                        val animations = listOf(animationNames[4])
                                        var randomNeigh = animations.random(Random)
                                        actorScript.trackManager.play(track, randomNeigh, false, false)
                                    }
                                    else {
                                        var randomNeigh: String
                                        if (baseAnim == animationNames[0] || baseAnim == animationNames[1]) {
                                            // While stepping through pasture, grazing is played
                                            // with the first flag set to true, unlike the other
                                            // overlays, which pass false.
                                            randomNeigh = animationNames[2]
                                            actorScript.trackManager.play(track, randomNeigh, true, false)
                                        }
                                        else {
                                            var animations = listOf(animationNames[4], "tracks/head_neighs")
                                            randomNeigh = animations.random(Random)
                                            actorScript.trackManager.play(track, randomNeigh, false, false)
                                        }
                                    }
                                }
                                // The next head overlay is due 2 to 4 seconds after this clip
                                // ends.
                                timer.duration = 2.0f + Random.nextFloat() * 2.0f
                            }
                            else {
                                var tailAnimation: String
                                // The weights total 9, so tail and tail_4 are each picked a third
                                // of the time and the other three a ninth each.
                                val items = arrayOf(3.0f to "tracks/tail", 1.0f to "tracks/tail_1", 1.0f to "tracks/tail_2", 1.0f to "tracks/tail_3", 3.0f to "tracks/tail_4")
                                tailAnimation = WeightedRandom(items).next()
                                actorScript.trackManager.play(track, tailAnimation, false, false)
                                timer.duration = durationRange.start + ((durationRange.endInclusive - durationRange.start) * random.nextFloat()).toInt()
                            }
                            // Restarting the timer here means the next check again measures from
                            // now, minus the new clip's length.
                            timer.startTime = Clock.now()
                        }
                    }
                }
                return
            }
            else -> return
        }
    }

    override fun onAnimationEvent(trackIndex: Int, data: SpineAnimationData, entry: SpineTrackEntry?) {
        // Only reacts to track 0 events whose entry is not the current track 0 entry.
        if (trackIndex == 0 && entry != this.getTrackEntries()[0]) {
            var animations = arrayOf("walk/default", "run/default", "walk/stay", "pasture/default_1_step", "pasture/default_2_step")
            // Locomotion and pasture base animations start any stopped overlay timers; every other
            // base animation stops both overlays.
            if (animations.contains(getTrackAnimationNames()[0])) {
                updateTracks(0)
            }
            else {
                updateTracks(1)
            }
        }
    }

    fun start() {
        if (Settings.isFrozen) return
        // About 30% of starts go straight to scenario 7; the rest first wait out a random walk
        // delay.
        if (random.nextFloat() <= 0.3f) {
            playAnimationAt(7)
        }
        else {
            startRandomWalk()
        }
    }

    class TrackTimer(var duration: Float, var startTime: Long)

    companion object {
        private val idleDelayRange: IntRange = IntRange(60000, 240000)
        val animations get() = animationNames
        val animationNames = arrayOf("pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass", "tracks/kicks", "tracks/waving_mane")
        private val durationRange = 8.0f..12.0f

        private fun createAnimationScript(horse: Horse, requestedType: Int, onAir: Boolean, actor: Actor) {
            var startType = requestedType
            horse.stop()
            // Types 2 to 5 are the seasonal idles.
            val isSeasonalIdle: Boolean = 2 <= startType && startType < 6

            // Without the grandpa actor in view, an on-air request sends grandpa outside and keeps
            // the seasonal type. Otherwise the type is folded to 0 or 1 (2 and 4 become 0, 3 and 5
            // become 1).
            if (isSeasonalIdle && !horse.worldModel.getGrandpaActor().isVisible) {
                if (onAir) {
                    horse.worldModel.getGrandpaActor().goOutside()
                }
                else {
                    startType %= 2
                }
            }
            val scenario = HorseScenario(horse, startType)
            scenario.onFinishSignal.addOnce(horse.walkListener)
            horse.runScript(scenario)
        }

        private fun createIdleScript(horse: Horse, actor: Actor) {
            val idle = BasicHorse(horse)
            idle.onFinishSignal.addOnce(horse.walkListener)
            horse.runScript(idle)
        }
    }

    /** The tap handler as one value, so the same listener is added and removed. */
    private val tapHandler: (RsMotionEvent) -> Unit = ::onTap

    /**
     * Debug-only: each tap moves to the next skin in the order white, grey, brown, black and then
     * back to white.
     */
    private fun onTap(e: RsMotionEvent) {
        if (!worldModel.isDebugMode) return
        val skeleton = getSpineObject().getSkeleton()
        var index = skinIndex++
        val name: String = when (index % 4) {
            0 -> "white"
            1 -> "grey"
            2 -> "brown"
            3 -> "black"
            else -> throw IllegalStateException("Unexpected")
        }
        log("skinName=$name")
        skeleton.setSkin(name)
        // Resets the skeleton to its setup pose right after the skin change.
        skeleton.setToSetupPose()
    }

    private fun handleTapAction() {
        // Called from scheduleListener when the random wait ends; a disposed or frozen horse ends
        // the loop here.
        if (isDisposed || Settings.isFrozen) return

        // Simple mode picks a random idle of type 0, 1 or 6, while the normal path always plays
        // type 6.
        if (Settings.isSimpleMode) {
            playRandomIdle()
            return
        }
        playAnimationAt(6)
    }

}
