/*
 * Drives grandma as a spine actor in the village landscape through a repeating loop of scripts.
 * start() may put the milk bowl back out, then playIdle runs a random delay. When that delay
 * finishes uncancelled, checkMilkBowl serves or takes in the bowl, or picks a mood script whose
 * weather, time, season and mood conditions hold. Each script started through the helper methods
 * carries idleStartListener, which calls playIdle when the script ends, so the cycle keeps going
 * until a script is cancelled or the sprite is disposed. In debug mode, a tap cycles her skins.
 */
package grandma

import app.landscape.head.HeadActor
import app.landscape.script.CameraController
import app.landscape.script.ScriptConditionsRegistry
import app.landscape.script.VillageLandscape
import util.Clock
import util.Settings
import math.MathUtil
import geom.Vector2
import app.mood.Mood
import rs.core.event.EventListener
import rs.lib.mp.pixi.RsMotionEvent
import landscape.SceneView
import scripting.DelayScript
import scripting.Script
import time.TimeUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.random.Random
import kotlin.random.nextInt

class GrandmaVillageSprite(view: SceneView) : HeadActor(view) {
    private val sceneView: SceneView = view
    /**
     * The cast throws if the scene's landscape is not a VillageLandscape.
     */
    private val landscape = sceneView.landscape as VillageLandscape
    private val villageData by lazy {
        landscape.life
    }
    /**
     * Seeded from the clock on first use, so each run draws a different sequence.
     */
    private val random by lazy { Random(Clock.now()) }
    private var skinIndex = 0
    private val moodController: Mood = Mood(view)
    /**
     * A cancelled idle delay ends the loop here instead of choosing the next action.
     */
    private val milkCheckListener: EventListener<Script.ScriptEvent> =
        object : EventListener<Script.ScriptEvent> {
            override fun onEvent(value: Script.ScriptEvent) {
                if (value.script.isCancelled) {
                    return
                }
                checkMilkBowl()
            }
        }
    /**
     * Called when a scene script finishes. A cancelled script does not restart the idle delay.
     */
    private val idleStartListener: EventListener<Script.ScriptEvent> =
        object : EventListener<Script.ScriptEvent> {
            override fun onEvent(value: Script.ScriptEvent) {
                if (value.script.isCancelled) {
                    return
                }
                playIdle()
            }
        }

    init {
        name = "grandma"
        setSkeletonFolder("grandma")
        setAtlasName("grandma")
        setSkeletonFiles(arrayOf("grandma.skel"))
        setDefaultAnimation("walk/0")
        setDirection(1)
        scale = 0.78124994f
        setActorHeight(54.687496f)
        setActorWidth(17.187498f)
        setActorDepth(10.937499f)
        // Indoors until a scene brings her out: a visible grandma is one who is outside.
        isVisible = false
    }

    private val landscapeInfo: LandscapeInfo
        get() {
            return landscape.info
        }

    private val skinNames: List<String>
        get() {
            // Rebuilt on each access. Only the first skin depends on the camera region, so the
            // list length is always 3.
            return if (landscape.cameraController.region === CameraController.Region.WEST) {
                listOf("american", "swim", "winter")
            } else {
                listOf("russian", "swim", "winter")
            }
        }

    private fun isActionAllowed(script: GrandmaScript): Boolean {
        // Throws if the script's id has no registered conditions. The checks run in order, and the
        // first failing one returns false.
        val conditions = ScriptConditionsRegistry.conditions[script.id] ?: error("Required value was null.")
        val temperatureRange = conditions.temperatureRange.min..conditions.temperatureRange.max
        val feelsLikeRange = conditions.feelsLikeRange.min..conditions.feelsLikeRange.max
        val weather = sceneView.context.weather
        val timeMinutes = TimeUtil.timeOfDay(sceneView.context.moment.localTime)
        val clouds = sceneView.context.weather.sky.clouds.id
        val precipitation = sceneView.context.weather.sky.precipitation
        // Falls back to the plain temperature when no feels-like value is provided. If neither is
        // provided, both range checks are skipped.
        val feelsLike = if (weather.feelsLike.temperature.isProvided()) weather.feelsLike.temperature else weather.temperature
        return if ((!conditions.seasons.contains(sceneView.context.seasonState.seasonId))) {
            false
        } else if ((!conditions.clouds.isEmpty() && !conditions.clouds.contains(clouds))) {
            false
        } else if ((weather.temperature.isProvided() && !temperatureRange.contains(weather.temperature.value))) {
            false
        } else if ((feelsLike.isProvided() && !feelsLikeRange.contains(feelsLike.value))) {
            false
        } else if ((timeMinutes > conditions.timeRange.last)) {
            false
        } else if ((timeMinutes < conditions.timeRange.first)) {
            false
        } else if ((!conditions.isMoodAllowed && moodController.isLowMood())) {
            false
        } else if ((!conditions.isPrecipitationAllowed && precipitation.isActive())) {
            false
        } else if ((!conditions.isThunderAllowed && sceneView.context.weather.sky.hasThunder())) {
            false
        } else {
            true
        }
    }

    private fun chooseMoodScript(): GrandmaScript {
        // Milking wins whenever the cow is hidden and more than 43200000 has passed since
        // cow_milking_timestamp. Otherwise the three moods are equally likely.
        if (!villageData.cowActor.isVisible
            && TimeUtil.now()
            - this.landscapeInfo.getTimestamp("cow_milking_timestamp")
            > 43200000
        ) {
            return GrandmaMilkCow(this, 0)
        }
        val index = this.random.nextInt(3)
        return when (index) {
            0 -> GrandmaWander(this)
            1 -> GrandmaBench(this, 0)
            2 -> GrandmaCoffee(this)
            else -> throw Exception("Unknown mood")
        }
    }

    /** The tap handler as one value, so the same listener is added and removed. */
    private val tapHandler: (RsMotionEvent) -> Unit = ::onTap

    /**
     * Only debug mode reacts. The index wraps, so from 2 it goes back to 0, and resetting to the
     * setup pose applies the new skin's attachments.
     */
    private fun onTap(event: RsMotionEvent) {
        if (!villageData.isDebugMode) {
            return
        }
        skinIndex++
        skinIndex %= skinNames.size
        spineObject.skeleton.setSkin(skinNames[skinIndex])
        spineObject.skeleton.setToSetupPose()
    }

    override fun prepareSkeleton() {
        super.prepareSkeleton()
        // idleAnimation holds a skin name here and is chosen only once. Winter uses "winter", and
        // any other season uses the region's skin.
        if (idleAnimation == null) {
            idleAnimation =
                if (sceneView.context.seasonState.seasonId != "winter") (
                        if (landscape.cameraController.region === CameraController.Region.WEST) "american" else "russian"
                        ) else "winter"
        }
        spineObject.skeleton.setSkin(checkNotNull(idleAnimation))
        spineObject.skeleton.setToSetupPose()
    }

    override fun getAnimDuration(animName: String): Float {
        if (animName == "walk/end") {
            // vt is MathUtil.integrate over (0, walk speed) and (0.6, 0), the same 0.6 span that
            // getTransitionSpeed uses for "walk/end". The duration is four times the calcDistance
            // result for the scaled walk speed.
            val vt = MathUtil.integrate(Vector2(0f, this@GrandmaVillageSprite.getWalkSpeed()), Vector2(0.6f, 0f))
            return 4 * this@GrandmaVillageSprite.calcDistance(
                animName,
                this@GrandmaVillageSprite.getWalkSpeed() * this@GrandmaVillageSprite.getSpeedScale(),
                vt
            )
        } else {
            return super.getAnimDuration(animName)
        }
    }

    override fun getTransitionSpeed(name: String, fraction: Float): Float {
        // Only the "walk/end" branch uses the clamped value. The base call receives the raw
        // fraction.
        val clamped = fraction.coerceIn(0f, 1f)
        if (name == "walk/end") {
            val vt = MathUtil.inverseLerp(clamped, 0f, 0.6f)
            // This equals walkSpeed × (1 − vt): full speed at vt 0, stopped at vt 1. For example,
            // speed 2 and vt 0.5 gives 1.
            return getWalkSpeed() + (0f - getWalkSpeed()) * vt
        } else {
            return super.getTransitionSpeed(name, fraction)
        }
    }

    fun isInBenchOrCoffeeAction(): Boolean {
        // A missing script, or one not in its bench or coffee action task, gives false.
        var s = this.script ?: return false
        if (s is GrandmaBench) {
            if (listOf(GrandmaBench.BenchAction::class).contains(s.stateMachine.currentTaskClass)) {
                return true
            }
        } else if (s is GrandmaCoffee) {
            if (listOf(GrandmaCoffee.CoffeeAction::class).contains(s.stateMachine.currentTaskClass)) {
                return true
            }
        }
        return false
    }

    fun playScriptThen(flags: Int, afterRun: () -> Unit) {
        // whenReady defers the run. afterRun fires right after the bench script starts, not when
        // it ends.
        whenReady {
            val script = GrandmaBench(this@GrandmaVillageSprite, 0, flags)
            script.onFinishSignal.addOnce(idleStartListener)
            this@GrandmaVillageSprite.runScript(script)
            afterRun()
        }
    }

    fun runScriptAtIndex(flags: Int) {
        whenReady {
            // flags go to GrandmaCoffee. When it finishes, the idle delay starts again.
            val script = GrandmaCoffee(this@GrandmaVillageSprite, flags)
            script.onFinishSignal.addOnce(idleStartListener)
            this@GrandmaVillageSprite.runScript(script)
        }
    }

    /** True while grandma is out in the yard, where others can answer her. */
    override fun isInteractive(): Boolean = isVisible && super.isInteractive()

    /** Milk cans grandma holds in a still of the village shots. */
    private var milkAmount = 0u

    fun setMilkAmount(amount: UInt) {
        milkAmount = amount
    }

    fun startMona(flags: Int, afterRun: () -> Unit) = playScriptThen(flags, afterRun)

    /**
     * Runs at once, without waiting for whenReady.
     */
    fun addScript(script: Script) {
        script.onFinishSignal.addOnce(idleStartListener)
        this@GrandmaVillageSprite.runScript(script)
    }

    fun startMilking(milkingIndex: Int) {
        whenReady {
            val cowSprite = this@GrandmaVillageSprite.villageData.cowActor
            // The cow's script is cancelled and the cow hidden, so only grandma's milking script
            // shows the milking.
            if (cowSprite.isVisible) {
                cowSprite.script?.cancel()
                cowSprite.isVisible = false
            }
            addScript(GrandmaMilkCow(this@GrandmaVillageSprite, milkingIndex))
        }
    }

    private fun runScriptLater(script: Script) {
        whenReady {
            script.onFinishSignal.addOnce(idleStartListener)
            this@GrandmaVillageSprite.runScript(script)
        }
    }

    fun runTestScript() {
        // Runs at once, without whenReady. Its end restarts the idle loop like any other scene.
        val script = GrandmaWalkAway(this)
        script.onFinishSignal.addOnce(idleStartListener)
        this@GrandmaVillageSprite.runScript(script)
    }

    fun checkMilkBowl() {
        if (isDisposed) {
            return
        }
        val now = TimeUtil.now()
        val isServed = villageData.drinkController.isOut()
        // While the bowl is in, each check has a 1 in 8 chance to serve it, and that time is
        // stored for the take-in test below.
        if (!isServed && random.nextInt(8) == 0) {
            landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
            runScriptLater(GrandmaMilkBowlServe("take_out", this))
            return
        }
        // An out, unoccupied bowl is taken in once more than 900000 has passed since it was
        // served, or as soon as it has no milk.
        if ((isServed
                    && !villageData.drinkController.occupied && (now - landscapeInfo.getTimestamp(
                "milk_bowl_takeout_timestamp"
            )
                    > 900000 || !villageData.drinkController.hasMilk()))
        ) {
            landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
            runScriptLater(GrandmaMilkBowlServe("take_in", this))
            return
        }
        // Up to 64 random draws. The first allowed script runs, and rejected ones are cancelled if
        // they started. If every draw fails, playIdle restarts the delay.
        var attempts = 64
        while ((attempts-- > 0)) {
            val script = chooseMoodScript()
            if (isActionAllowed(script)) {
                runScriptLater(script)
                return
            } else {
                if (script.isStarted) {
                    script.cancel()
                }
            }
        }
        playIdle()
    }

    private fun playIdle() {
        if (isDisposed) {
            return
        }
        // nextInt with a range includes both ends. The debug range gives 10000 or 10001.
        val duration: Int = random.nextInt(idleDelayRange)
        val script: DelayScript = DelayScript(duration)
        // Tied to the renderer's ticker, so the delay advances with rendering.
        script.setTicker(sceneView.renderer.ticker)
        // This closes the loop: the end of the delay leads into checkMilkBowl.
        script.onFinishSignal.addOnce(milkCheckListener)
        this@GrandmaVillageSprite.runScript(script)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The same tapHandler value is used to add and remove, so removal finds the listener.
        this.onTap.addListener(tapHandler)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        this.onTap.remove(tapHandler)
    }

    fun start() {
        val now = TimeUtil.now()
        // A bowl served within the last 900000 is put back out on start, matching the window
        // checkMilkBowl uses before taking it in.
        if (now - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") <= 900000L) {
            villageData.drinkController.putOut()
        }
        playIdle()
    }

    companion object {
        /**
         * Lives in the companion, so Settings.isDebug is read once and the range is shared by all
         * instances.
         */
        private val idleDelayRange: IntRange =
            if (Settings.isDebug) IntRange(10000, 10001) else IntRange(20000, 30000)
    }
}
