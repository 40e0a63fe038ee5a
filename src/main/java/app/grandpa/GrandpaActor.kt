package app.grandpa

import rs.lib.mp.gl.actor.SpineActor
import app.landscape.head.HeadActor
import app.landscape.head.HomeHumanScript
import util.Clock
import core.Flags
import math.MathUtil
import geom.Vector2
import hashing.NameHash
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt
import landscape.SceneView
import random.NonRepeatingRandom
import random.WeightedRandom
import rs.core.event.EventListener
import rs.lib.mp.pixi.RsMotionEvent
import scripting.DelayScript
import scripting.Script
import state.GrandpaState
import state.SkinSlots
import time.TimeUtil
import yo.nativeland.village.ScriptBase
import yo.nativeland.village.ScriptConditionRegistry
import yo.nativeland.village.VillageInfo
import yo.nativeland.village.VillageLandscape

class GrandpaActor(view: SceneView) : HeadActor(view) {
    private val view = view
    private val villageLandscape = view.landscape as VillageLandscape
    private val gameWorld by lazy { villageLandscape.life }
    private val skinMap by lazy { ScriptConditionRegistry.build() }
    private val choiceRandom = NonRepeatingRandom(1)
    private val randomSource = Random(Clock.now())
    val grandpaState = GrandpaState(view)
    var skeletonName = "grandpa"
    private var skinIndex = 0
    private var skinOverride: String? = null

    // Kept as one instance so that the same listener is removed on dispose.
    private val onWeatherChange: (Any?) -> Unit = { resetState() }

    /**
     * Fires when a pause ends: its length in seconds is charged to the state, then a new script is
     * chosen. Cancelled delays are ignored so a replaced delay does not start a second chain.
     */
    private val delayEndListener = object : EventListener<Script.ScriptEvent>() {
        override fun onEvent(value: Script.ScriptEvent) {
            val finished = value.script
            if (finished.isCancelled) return
            val script = finished as DelayScript
            grandpaState.passTime(script.delayMs / 1000f)
            playNextScript()
        }
    }

    /**
     * Fires when a grandpa script ends: its elapsed time is charged to the state, then a pause
     * follows. Together with delayEndListener this alternates script, delay, script; cancelled
     * scripts break the chain on purpose so the replacement owns it.
     */
    private val scriptEndListener = object : EventListener<Script.ScriptEvent>() {
        override fun onEvent(value: Script.ScriptEvent) {
            val finished = value.script
            if (finished.isCancelled) return
            val script = finished as ScriptBase
            grandpaState.passTime(script.elapsedSeconds)
            playDelayScript()
        }
    }

    init {
        name = "grandpa"
        setSkinScheme("grandpa")
        setDefaultSkeleton("grandpa")
        setSkinSchemes(arrayOf("grandpa.skel", "fisherman.skel"))
        setAnimation("walk/0")
        setWalkDirection(1)
        setScale(0.78124994f)
        setWalkSpeed(54.687496f)
        setSlowWalkSpeed(17.187498f)
        setMinWalkSpeed(10.937499f)
    }

    /**
     * A skin already set is kept. Otherwise winter wins over region, the western region uses
     * "american", and elsewhere the override or a random pick of "holiday" and "normal" is used.
     */
    override fun prepareSkeleton() {
        val isAmericanView = villageLandscape.info.region == VillageInfo.Region.WEST
        if (skin == null) {
            val skinDesignation = when {
                view.context.seasonState.seasonId == "winter" -> if (isAmericanView) "winter_american" else "winter2"
                isAmericanView -> "american"
                else -> skinOverride ?: listOf("holiday", "normal").random()
            }
            skin = skinDesignation
        }
        // Clears the first scheme entry before the skeleton is set.
        getSkinSchemes()[0] = ""
        spineObject.setSkeleton(skeletonName + ".skel")
        applySkeleton()
        spineObject.getSkeleton().setSkin(checkNotNull(skin))
        spineObject.getSkeleton().setToSetupPose()
        // Slot colors are shown only for the skins in SKIN_NAMES; for all others their alpha is 0.
        applySlotColors(skin in SKIN_NAMES)
        if (isSuspended()) applySuspended()
    }

    fun playIdleScript() {
        val grandpaScript = ActionIdle(this)
        grandpaScript.onFinishSignal.addListener(scriptEndListener)
        runScript(grandpaScript)
    }

    /**
     * The transform holds four multipliers followed by four offsets; only alpha changes, between 1
     * and 0.
     */
    fun applySlotColors(usesSkins: Boolean) {
        val skinAlpha = if (usesSkins) 1f else 0f
        val colorTransform = floatArrayOf(1f, 1f, 1f, skinAlpha, 0f, 0f, 0f, 0f)
        for (slot in SkinSlots.names) {
            spineObject.setSlotColorTransform(slot, colorTransform)
        }
    }

    /**
     * The "walk/end" duration is estimated from the scaled walk speed and then multiplied by four.
     * All other animations keep the base duration.
     */
    override fun getAnimDuration(animName: String): Float {
        if (animName != "walk/end") return super.getAnimDuration(animName)
        val ratio = MathUtil.distance(Vector2(0f, currentWalkSpeed), Vector2(0.56f, 0f))
        return estimateDuration(animName, currentWalkSpeed * walkSpeedScale, ratio) * 4f
    }

    /**
     * Only "walk/end" is handled here: the speed falls linearly from the current walk speed to
     * zero over the first 0.56 s. At speed 54.69 and 0.28 s the result is 54.69 + (0 - 54.69) *
     * 0.5, about 27.3. Time is clamped to 0..1 s, so past 0.56 s the fraction is at least 1.
     */
    override fun onUpdate(name: String, seconds: Float): Float {
        val scaledSeconds = seconds.coerceIn(0f, 1f)
        if (name != "walk/end") return super.onUpdate(name, seconds)
        val fraction = MathUtil.inverseLerp(scaledSeconds, 0f, 0.56f)
        val startScale = currentWalkSpeed
        return startScale + (0f - startScale) * fraction
    }

    /**
     * Returns false while suspended, even if a delay is active.
     */
    fun isDelayScriptRunning(): Boolean {
        if (isSuspended()) return false
        val active = script ?: return false
        if (active !is DelayScript) return false
        return active.isRunning
    }

    /**
     * The grandma skeleton is attached at an offset scaled by the ratio of the two screen scales,
     * so it lines up at either scale. The standalone grandma is then hidden so only one copy
     * shows.
     */
    fun showGrandma() {
        val grandma = gameWorld.grandma
        val distance = getScreenScale() / grandma.getScreenScale()
        val offset = Vector2(distance * -15f, distance * 0f)
        attachSkeleton("grandma", "grandma", 0f, -distance, 0f, 0f, 0f, offset.toArray()[0], offset.toArray()[1], 0f, true, grandma)
        grandma.setVisible(false)
    }

    /**
     * Reverses showGrandma: the attached copy is removed and the standalone grandma is shown
     * again.
     */
    fun swapToGrandma() {
        val grandma = gameWorld.grandma
        val grandpaName = name as String
        detachSkeleton(grandpaName, "grandma")
        grandma.setVisible(true)
    }

    /**
     * The pause length is drawn in milliseconds from ALT_PORT_RANGE in mode 4 and from
     * MAIN_PORT_RANGE otherwise. A disposed actor schedules nothing.
     */
    fun playDelayScript() {
        if (isDisposed) return
        val marginTime = if (view.context.mode == 4) {
            randomSource.nextInt(ALT_PORT_RANGE)
        } else {
            randomSource.nextInt(MAIN_PORT_RANGE)
        }
        val delay = DelayScript(marginTime)
        delay.setTicker(view.stage.ticker)
        delay.onFinishSignal.addListener(delayEndListener)
        runScript(delay)
    }

    /**
     * Counts as special only in a ReactionScript's start, active or finish state, or in a
     * HomeHumanScript enter or exit state. Delays and other scripts never count.
     */
    fun isCurrentScriptSpecial(): Boolean {
        if (isDelayScriptRunning()) return false
        val activeScript = script ?: return false
        val grandpaScript: ScriptBase = activeScript as? GrandpaBaseScene ?: return false
        if (grandpaScript is ReactionScript && listOf(ReactionScript.StartState::class, ReactionScript.ActiveState::class, ReactionScript.FinishState::class).contains(grandpaScript.stateMachine.currentStateClass)) {
            return true
        }
        return listOf(HomeHumanScript.EnterState::class, HomeHumanScript.ExitState::class).contains(grandpaScript.stateMachine.currentStateClass)
    }

    fun setSkinOverride(skin: String?) {
        skinOverride = skin
    }

    /**
     * The weather listener is added before the first state reset so later changes refresh the
     * state. In mode 4 or debug the actor starts with a pause rather than a script.
     */
    fun start() {
        view.context.weather.onChange.add(onWeatherChange)
        resetState()
        if (view.context.mode != 4 && !Flags.debug) {
            playNextScript()
        } else {
            playDelayScript()
        }
    }

    override fun doDispose() {
        super.doDispose()
        view.context.weather.onChange.remove(onWeatherChange)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    /**
     * A suspended actor only waits, and it checks again after each delay.
     */
    fun playNextScript() {
        if (isDisposed || Flags.scriptsPaused) return
        if (isSuspended()) {
            playDelayScript()
            return
        }
        // While grandma is hidden, one draw in five turns into a visit instead of a normal action.
        if (!gameWorld.grandma.isVisible() && Random.nextFloat() < 0.2f) {
            playGrandmaVisit()
            return
        }
        // Makes at most 64 draws; a draw that yields a script failing its conditions is cancelled
        // if running and the loop draws again. If all 64 fail, a delay is scheduled so the actor
        // never stalls.
        repeat(64) {
            val randomAction = createRandomAction()
            val scriptHandle = randomAction.second as GrandpaBaseScene?
            if (scriptHandle == null) {
                // A null script with SUCCESS means the action was handled without a script of its
                // own (for example requestNeighbor), so nothing more is queued here; FAILED draws
                // again.
                if (randomAction.first == ActionStatus.SUCCESS) return
            } else {
                if (isScriptAvailable(scriptHandle)) {
                    // Scripts from tryWeatherWatch and tryPartnerScript are already running with
                    // the end listener attached, so starting them again would run them twice.
                    if (!scriptHandle.isRunning) {
                        scriptHandle.setMood(grandpaState.mood)
                        scriptHandle.onFinishSignal.addListener(scriptEndListener)
                        runScript(scriptHandle)
                    }
                    return
                }
                // A script started inside its factory but failing the availability check is
                // cancelled so it does not keep running alongside the next pick.
                if (scriptHandle.isRunning) {
                    scriptHandle.cancel()
                }
            }
        }
        playDelayScript()
    }

    /**
     * Each tap moves to the next skin in the region's list and wraps at the end. The index is
     * shared across both lists, so after a region change the modulo keeps it in range.
     */
    private fun onTap(e: RsMotionEvent) {
        if (!gameWorld.isInteractive) return
        skinIndex++
        val skins = availableSkins()
        skinIndex %= skins.size
        spineObject.getSkeleton().setSkin(skins[skinIndex])
        spineObject.getSkeleton().setToSetupPose()
    }

    private fun availableSkins(): List<String> {
        return if (villageLandscape.info.region == VillageInfo.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }

    private val partnerActor: SpineActor?
        get() = gameWorld.partnerActor

    private fun isNight(): Boolean {
        return context.sunState.isNight()
    }

    private fun resetState() {
        grandpaState.update()
    }

    /**
     * A script is available only if the season matches, the cloud id is listed (an empty list
     * allows any), temperature and feels-like fall in their ranges, the hour is allowed, and
     * tiredness, falling precipitation and fog are each either allowed or absent. An undefined
     * temperature or feels-like skips that range test.
     */
    private fun isScriptAvailable(script: GrandpaBaseScene): Boolean {
        // Throws if the script's condition key has no entry in the registry.
        val conditions = checkNotNull(skinMap[script.conditionKey])
        val temperatureRange = conditions.temperature.min..conditions.temperature.max
        val feelsLikeRange = conditions.feelsLike.min..conditions.feelsLike.max
        val weather = view.context.weather
        val hour = TimeUtil.getHour(view.context.moment.localTime)
        val sky = view.context.weather.sky
        val cloudsId = sky.clouds.id
        val precipitation = sky.precipitation
        // Falls back to the plain temperature when feels-like is undefined; if that is undefined
        // too, the range test is skipped.
        val feelsLike = if (weather.feelsLike.temperature.isDefined()) {
            weather.feelsLike.temperature
        } else {
            weather.temperature
        }
        if (conditions.seasons.contains(view.context.seasonState.seasonId) &&
            (conditions.clouds.isEmpty() || conditions.clouds.contains(cloudsId)) &&
            (!weather.temperature.isDefined() || temperatureRange.contains(weather.temperature.value)) &&
            (!feelsLike.isDefined() || feelsLikeRange.contains(feelsLike.value))
        ) {
            if (hour in conditions.hours &&
                (conditions.allowsTired || !grandpaState.isTired()) &&
                (conditions.allowsPrecipitation || !precipitation.isFalling()) &&
                (conditions.allowsFog || !sky.hasFog())
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Chicken actions need daylight and a loaded chicken skeleton. A missing chicken, or one that
     * is not a SpineActor, fails the action.
     */
    private fun areChickensReady(): Boolean {
        if (isNight()) return false
        val chickenHash = NameHash.of("chicken")
        val chicken = gameWorld.content.children.firstOrNull { it.nameHash == chickenHash } as? SpineActor
            ?: return false
        return chicken.spineObject.isLoaded()
    }

    private fun createChickenAction(): Pair<ActionStatus, Script?> {
        if (!areChickensReady()) {
            return Pair(ActionStatus.FAILED, null)
        }
        // Counts creatures per activity and follows the most common one.
        val counts = mutableMapOf<Int, Int>()
        gameWorld.creatures.forEachCreature { creature ->
            val activityId = creature.activityId
            val count = counts[creature.activityId]
            counts[activityId] = if (count != null) 1 + count else 1
        }
        val entry = counts.entries.maxByOrNull { it.value } ?: return Pair(ActionStatus.FAILED, null)
        // When the most common activity id is 25, a ReactionScript of kind 1 is used in place of
        // the chicken script.
        return if (entry.key == 25) {
            Pair(ActionStatus.SUCCESS, ReactionScript(this, 1))
        } else {
            Pair(ActionStatus.SUCCESS, ChickenScript(this, grandpaState))
        }
    }

    private fun createRandomAction(): Pair<ActionStatus, Script?> {
        return if (grandpaState.phase == 0) createBasicAction() else createFullAction()
    }

    private fun createBasicAction(): Pair<ActionStatus, Script?> {
        return when (WeightedRandom(arrayOf(Pair(1f, 0), Pair(1f, 1))).next()) {
            0 -> Pair(ActionStatus.SUCCESS, ReactionScript(this, 0))
            1 -> Pair(ActionStatus.SUCCESS, ReactionScript(this, 3))
            else -> throw Exception("Unknown action")
        }
    }

    private fun createFullAction(): Pair<ActionStatus, Script?> {
        // Weighted table of action ids; each id picks a branch below.
        val action = WeightedRandom(
            arrayOf(
                Pair(1f, 0), Pair(1f, 1), Pair(1f, 2), Pair(1f, 3), Pair(1f, 4), Pair(1f, 5), Pair(1f, 6),
                Pair(1f, 8), Pair(1f, 9), Pair(0.4f, 10), Pair(if (grandpaState.isHungry()) 9f else 1f, 11),
                Pair(1f, 12), Pair(1f, 13), Pair(1f, 14), Pair(1f, 15), Pair(1f, 16), Pair(1f, 17), Pair(1f, 18),
                Pair(1f, 19), Pair(if (!grandpaState.isThirsty()) 0.1f else 9f, 20), Pair(1f, 21), Pair(1f, 22),
                Pair(100f, 23), Pair(1f, 24), Pair(1f, 25), Pair(1f, 26), Pair(1f, 27), Pair(1f, 28)
            )
        ).next()
        return when (action) {
            0 -> Pair(ActionStatus.SUCCESS, PoseScript(this, 0, grandpaState))
            1 -> Pair(ActionStatus.SUCCESS, PoseScript(this, 1, grandpaState))
            2 -> Pair(ActionStatus.SUCCESS, SitScript(this, false, grandpaState))
            3 -> Pair(ActionStatus.SUCCESS, SitScript(this, true, grandpaState))
            4 -> Pair(ActionStatus.SUCCESS, ExerciseScript(this))
            5 -> Pair(ActionStatus.SUCCESS, WorkScript(this, grandpaState))
            6 -> Pair(ActionStatus.SUCCESS, ReadScript(this, grandpaState))
            7 -> tryPartnerScript(partnerActor, 0) { it.setMood(grandpaState.mood) }
            8 -> Pair(ActionStatus.SUCCESS, PipeScript(this))
            9 -> Pair(ActionStatus.SUCCESS, FeedScript(this, grandpaState))
            10 -> Pair(ActionStatus.SUCCESS, ChopScript(this, grandpaState))
            11 -> Pair(ActionStatus.SUCCESS, GestureScript(this, 0, grandpaState))
            12 -> Pair(ActionStatus.SUCCESS, RestScript(this, grandpaState))
            13 -> Pair(ActionStatus.SUCCESS, DigScript(this, grandpaState))
            14 -> Pair(ActionStatus.SUCCESS, WaterScript(this, grandpaState))
            15 -> Pair(ActionStatus.SUCCESS, CarryScript(this, randomSource.nextInt(2)))
            16 -> Pair(ActionStatus.SUCCESS, StrollScript(this, grandpaState))
            17 -> Pair(ActionStatus.SUCCESS, StretchScript(this, grandpaState))
            18 -> Pair(ActionStatus.SUCCESS, SweepScript(this, grandpaState))
            19 -> tryWeatherWatch(0) { it.setMood(grandpaState.mood) }
            20 -> Pair(ActionStatus.SUCCESS, DrinkScript(this, grandpaState))
            21 -> requestNeighbor()
            22 -> Pair(ActionStatus.SUCCESS, ActionIdle(this))
            23 -> createChickenAction()
            24 -> createChoreScript()
            25 -> Pair(ActionStatus.SUCCESS, PoseScript(this, 2, grandpaState))
            26 -> Pair(ActionStatus.SUCCESS, GestureScript(this, 3, grandpaState))
            27 -> Pair(ActionStatus.SUCCESS, GestureScript(this, 1, grandpaState))
            28 -> Pair(ActionStatus.SUCCESS, GestureScript(this, 2, grandpaState))
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * Only one neighbor call is made until the flag is cleared elsewhere; later draws fail and the
     * draw is repeated.
     */
    private fun requestNeighbor(): Pair<ActionStatus, Script?> {
        if (gameWorld.neighbor.isCalled) {
            return Pair(ActionStatus.FAILED, null)
        }
        gameWorld.neighbor.isCalled = true
        return Pair(ActionStatus.SUCCESS, null)
    }

    fun playStroll(priority: Int) {
        val stroll = StrollScript(this, grandpaState, priority)
        stroll.onFinishSignal.addListener(scriptEndListener)
        runScript(stroll)
    }

    fun playRest(priority: Int) {
        val rest = RestScript(this, grandpaState, priority)
        rest.onFinishSignal.addListener(scriptEndListener)
        runScript(rest)
    }

    fun playAnimation(animation: String, priority: Int = 0) {
        val animationScript = AnimationScript(this, animation, priority)
        animationScript.onFinishSignal.addListener(scriptEndListener)
        runScript(animationScript)
    }

    fun playStretch(priority: Int) {
        val stretch = StretchScript(this, grandpaState, priority)
        stretch.onFinishSignal.addListener(scriptEndListener)
        runScript(stretch)
    }

    /**
     * Unlike the play functions, the script is started here when its conditions allow. The caller
     * then receives it as already running.
     */
    fun tryWeatherWatch(priority: Int, beforeRun: (GrandpaBaseScene) -> Unit): Pair<ActionStatus, GrandpaBaseScene?> {
        val weatherWatch = WeatherWatchScript(this, grandpaState, priority)
        if (!isScriptAvailable(weatherWatch)) {
            return Pair(ActionStatus.FAILED, null)
        }
        beforeRun(weatherWatch)
        weatherWatch.onFinishSignal.addListener(scriptEndListener)
        runScript(weatherWatch)
        return Pair(ActionStatus.SUCCESS, weatherWatch)
    }

    fun playPipe(priority: Int) {
        val pipe = PipeScript(this, priority)
        pipe.onFinishSignal.addListener(scriptEndListener)
        runScript(pipe)
    }

    fun playSit(alternate: Boolean, priority: Int = 0) {
        val sit = SitScript(this, alternate, grandpaState, priority)
        sit.setMood(grandpaState.mood)
        sit.onFinishSignal.addListener(scriptEndListener)
        runScript(sit)
    }

    fun playLookAround(priority: Int = 0) {
        val lookAround = LookAroundScript(this, grandpaState, priority)
        lookAround.onFinishSignal.addListener(scriptEndListener)
        runScript(lookAround)
    }

    fun playWave() {
        val wave = WaveScript(this)
        wave.setMood(grandpaState.mood)
        wave.onFinishSignal.addListener(scriptEndListener)
        runScript(wave)
    }

    fun playExercise(priority: Int = 0) {
        val exercise = ExerciseScript(this, priority)
        exercise.setMood(grandpaState.mood)
        exercise.onFinishSignal.addListener(scriptEndListener)
        runScript(exercise)
    }

    fun playRead(priority: Int) {
        val read = ReadScript(this, grandpaState, priority)
        read.setMood(grandpaState.mood)
        read.onFinishSignal.addListener(scriptEndListener)
        runScript(read)
    }

    fun playWork(priority: Int = 0) {
        val work = WorkScript(this, grandpaState, priority)
        work.setMood(grandpaState.mood)
        work.onFinishSignal.addListener(scriptEndListener)
        runScript(work)
    }

    fun createChoreScript(priority: Int = 0): Pair<ActionStatus, Script> {
        return if (view.context.seasonState.seasonId == "winter") {
            Pair(ActionStatus.SUCCESS, WinterChoreScript(this, priority))
        } else {
            Pair(ActionStatus.SUCCESS, YardChoreScript(this, priority))
        }
    }

    fun playRandomPose(priority: Int) {
        val kind = choiceRandom.nextInt(3)
        val pose = PoseScript(this, kind, grandpaState, priority)
        pose.setMood(grandpaState.mood)
        pose.onFinishSignal.addListener(scriptEndListener)
        runScript(pose)
    }

    fun playSpecialPose(priority: Int) {
        val pose = PoseScript(this, 2, grandpaState, priority)
        pose.setMood(grandpaState.mood)
        pose.onFinishSignal.addListener(scriptEndListener)
        runScript(pose)
    }

    fun playDig(priority: Int) {
        val dig = DigScript(this, grandpaState, priority)
        dig.onFinishSignal.addListener(scriptEndListener)
        runScript(dig)
    }

    fun playCarry(variant: Int, priority: Int = 0) {
        val carry = CarryScript(this, variant, priority)
        carry.onFinishSignal.addListener(scriptEndListener)
        runScript(carry)
    }

    fun playGesture(kind: Int, priority: Int = 0) {
        val gesture = GestureScript(this, kind, grandpaState, priority)
        gesture.onFinishSignal.addListener(scriptEndListener)
        runScript(gesture)
    }

    fun playDrink(priority: Int) {
        val drink = DrinkScript(this, grandpaState, priority)
        drink.onFinishSignal.addListener(scriptEndListener)
        runScript(drink)
    }

    fun playFeed(priority: Int) {
        val feed = FeedScript(this, grandpaState, priority)
        feed.onFinishSignal.addListener(scriptEndListener)
        runScript(feed)
    }

    /**
     * Fails when there is no partner actor, or when the partner script's conditions are not met.
     */
    fun tryPartnerScript(actor: SpineActor?, priority: Int, beforeRun: (GrandpaBaseScene) -> Unit): Pair<ActionStatus, GrandpaBaseScene?> {
        if (actor == null) {
            return Pair(ActionStatus.FAILED, null)
        }
        val partnerScript = PartnerScript(this, grandpaState, priority)
        if (!isScriptAvailable(partnerScript)) {
            return Pair(ActionStatus.FAILED, null)
        }
        beforeRun(partnerScript)
        partnerScript.onFinishSignal.addListener(scriptEndListener)
        runScript(partnerScript)
        return Pair(ActionStatus.SUCCESS, partnerScript)
    }

    /**
     * In phase 0 the reaction is kind 3 once energy is below 0.05 (inverseLerp from 0.1 to 0 above
     * 0.5), otherwise kind 0, and energy is reset to 0.05. In later phases energy drops by 0.1 but
     * not below 0.05, for example 0.12 becomes 0.05.
     */
    fun playReaction() {
        if (isSuspended()) return
        val reaction = if (grandpaState.phase == 0) {
            if (MathUtil.inverseLerp(grandpaState.energy, 0.1f, 0f) > 0.5f) {
                ReactionScript(this, 3)
            } else {
                ReactionScript(this, 0)
            }
        } else if (view.context.sunState.isNight()) {
            ReactionScript(this, 5)
        } else {
            ReactionScript(this, 4)
        }
        if (grandpaState.phase == 0) {
            grandpaState.energy = 0.05f
        } else {
            grandpaState.energy = max(0.05f, grandpaState.energy - 0.1f)
        }
        reaction.setMood(grandpaState.mood)
        reaction.onFinishSignal.addListener(scriptEndListener)
        runScript(reaction)
    }

    fun playChore(priority: Int) {
        runGrandpaScript(createChoreScript(priority).second)
    }

    fun playSweep(priority: Int) {
        val sweep = SweepScript(this, grandpaState, priority)
        sweep.onFinishSignal.addListener(scriptEndListener)
        runScript(sweep)
    }

    fun runGrandpaScript(script: Script) {
        script.onFinishSignal.addListener(scriptEndListener)
        runScript(script)
    }

    fun playSleep(priority: Int = 0) {
        val sleep = SleepScript(this, priority)
        sleep.onFinishSignal.addListener(scriptEndListener)
        runScript(sleep)
    }

    fun playWater(priority: Int = 0) {
        val water = WaterScript(this, grandpaState, priority)
        water.onFinishSignal.addListener(scriptEndListener)
        runScript(water)
    }

    fun playChop(priority: Int) {
        val chop = ChopScript(this, grandpaState, priority)
        chop.onFinishSignal.addListener(scriptEndListener)
        runScript(chop)
    }

    /**
     * Waits for the grandma skeleton to load before the visit starts.
     */
    fun playGrandmaVisit(priority: Int = 0) {
        gameWorld.grandma.whenLoaded {
            runGrandpaScript(GrandmaVisitScript(this, priority, null))
        }
    }

    companion object {
        // Pause between scripts, in milliseconds.
        private val MAIN_PORT_RANGE = if (Flags.debug) IntRange(8000, 8001) else IntRange(20000, 30000)
        private val ALT_PORT_RANGE = IntRange(20000, 30000)
        private val SKIN_NAMES = arrayOf("sport", "sport2", "winter", "winter2", "winter_american")
    }

    enum class ActionStatus {
        SUCCESS,
        FAILED
    }
}
