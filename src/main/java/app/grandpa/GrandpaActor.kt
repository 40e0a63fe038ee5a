/*
 * Drives the grandpa character of a village scene: it builds his Spine skeleton and skin from
 * season and region, and runs an endless loop of scripts. playNextScript picks a scene at random,
 * isScriptAvailable checks it against weather, season, hour and grandpa's needs, and it runs with
 * scriptEndListener attached. When it ends, the elapsed time is added to grandpaState and a random
 * pause starts; when the pause ends, its length is added too and the next scene is picked. The
 * play and start methods run one chosen scene on this same loop, so the pause and the next pick
 * still follow. start begins the loop and registers the weather listener that doDispose removes; a
 * cancelled script's end schedules nothing.
 */
package app.grandpa

import rs.lib.mp.gl.actor.SpineActor
import actors.Actor
import app.landscape.head.HeadActor
import app.landscape.head.HomeHumanScript
import util.Clock
import util.Settings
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
import app.mood.Mood
import state.GrandpaState
import state.SkinSlots
import time.TimeUtil
import app.landscape.script.ActorScript
import yo.lib.mp.model.landscape.LandscapeInfo
import app.landscape.script.VillageLandscape

class GrandpaActor(view: SceneView) : HeadActor(view) {
    private val view = view
    /**
     * The cast throws at construction if the view's landscape is not a VillageLandscape, so this
     * actor can only live in that landscape.
     */
    private val villageLandscape = view.landscape as VillageLandscape
    /**
     * Lazy, so the landscape's life object is read on first use rather than while the actor is
     * being constructed.
     */
    private val gameWorld by lazy { villageLandscape.life }
    /**
     * Built once on first lookup; isScriptAvailable requires an entry for every scene id it is
     * asked about.
     */
    private val sceneConditions by lazy { ScriptConditionRegistry.build() }
    private val choiceRandom = NonRepeatingRandom(1)
    /**
     * Seeded from the clock, so pause lengths and carry variants differ between runs; scene choice
     * itself goes through WeightedRandom instead.
     */
    private val randomSource = Random(Clock.now())
    val grandpaState = GrandpaState(view)
    var skeletonName = "grandpa"
    /**
     * Position in availableSkins() for tap cycling; it starts at 0 and is not synced with the skin
     * chosen in prepareSkeleton, so the first tap shows the list's second entry.
     */
    private var skinIndex = 0
    /**
     * Used only when prepareSkeleton picks a skin while none is set, and only outside winter and
     * the WEST region.
     */
    private var skinOverride: String? = null
    private var isLocked = false

    // Kept as one instance so that the same listener is removed on dispose.
    private val onWeatherChange: (Any?) -> Unit = { resetState() }

    /**
     * Second half of the loop: a pause has ended, so its length in seconds is credited to
     * grandpaState and a new scene is picked. A cancelled pause stops here, so replacing a running
     * pause does not start a second chain.
     */
    private val delayEndListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            val finished = value.script
            if (finished.isCancelled) return
            // Safe to assume a DelayScript because playDelayScript is the only place this listener
            // is attached.
            val script = finished as DelayScript
            // For example, a 25000 ms pause passes 25f seconds.
            grandpaState.passTime(script.delayMs / 1000f)
            playNextScript()
        }
    }

    /**
     * First half of the loop: a scene has ended, its own elapsed seconds go to grandpaState, and a
     * pause is scheduled before the next pick.
     */
    private val scriptEndListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            val finished = value.script
            if (finished.isCancelled) return
            val script = finished as ActorScript
            grandpaState.passTime(script.elapsedSeconds)
            playDelayScript()
        }
    }

    init {
        name = "grandpa"
        setSkinScheme("grandpa")
        setSkeletonFiles(arrayOf("grandpa.skel"))
        setSkinSchemes(arrayOf("grandpa.skel", "fisherman.skel"))
        setDefaultAnimation("walk/0")
        setWalkDirection(1)
        // Scale and the three walk speeds set the motion limits; currentWalkSpeed, which
        // getAnimDuration and getTransitionSpeed read, moves within them.
        setScale(0.78124994f)
        setWalkSpeed(54.687496f)
        setSlowWalkSpeed(17.187498f)
        setMinWalkSpeed(10.937499f)
    }

    override fun prepareSkeleton() {
        // Skin choice order: a skin already set is kept; otherwise winter wins (winter_american in
        // WEST, winter2 elsewhere), then WEST gives american, and only then skinOverride or a
        // random pick between holiday and normal.
        val isAmericanView = villageLandscape.info.region == LandscapeInfo.Region.WEST
        if (skin == null) {
            val skinDesignation = when {
                view.context.seasonState.seasonId == "winter" -> if (isAmericanView) "winter_american" else "winter2"
                isAmericanView -> "american"
                else -> skinOverride ?: listOf("holiday", "normal").random()
            }
            skin = skinDesignation
        }
        // The first skin scheme entry is blanked before the skeleton named by skeletonName is
        // loaded, so setRole can swap to another .skel file.
        getSkinSchemes()[0] = ""
        spineObject.setSkeleton(skeletonName + ".skel")
        applySkeleton()
        // checkNotNull throws if skin is still null; that cannot happen after the block above,
        // which sets it whenever it was null.
        spineObject.getSkeleton().setSkin(checkNotNull(skin))
        spineObject.getSkeleton().setToSetupPose()
        // Skins listed in SKIN_NAMES turn the extra slots on (value 1), all others turn them off
        // (value 0).
        applySlotColors(skin in SKIN_NAMES)
        // Reapplied after every rebuild, because the fresh skeleton and setup pose would otherwise
        // drop the suspended look.
        if (isSuspended()) applySuspended()
    }

    /**
     * Starts the loop from an idle action; its end leads into the normal pause-then-pick cycle.
     */
    fun goOutside() {
        val grandpaScript = ActionIdle(this)
        grandpaScript.onFinishSignal.addListener(scriptEndListener)
        runScript(grandpaScript)
    }

    fun applySlotColors(usesSkins: Boolean) {
        val skinAlpha = if (usesSkins) 1f else 0f
        // Only the fourth entry varies; the same transform is applied to every slot name in
        // SkinSlots.names.
        val colorTransform = floatArrayOf(1f, 1f, 1f, skinAlpha, 0f, 0f, 0f, 0f)
        for (slot in SkinSlots.names) {
            spineObject.setSlotColorTransform(slot, colorTransform)
        }
    }

    override fun getAnimDuration(animName: String): Float {
        if (animName != "walk/end") return super.getAnimDuration(animName)
        // The ratio is the length of the vector (0.56, currentWalkSpeed); at speed 0 it is 0.56,
        // at speed 1 about 1.15.
        val ratio = MathUtil.distance(Vector2(0f, currentWalkSpeed), Vector2(0.56f, 0f))
        // The estimate for the stopping clip is stretched four times; all other animations use the
        // base duration.
        return estimateDuration(animName, currentWalkSpeed * walkSpeedScale, ratio) * 4f
    }

    override fun getTransitionSpeed(name: String, seconds: Float): Float {
        // The clamp only matters for walk/end; other names pass the raw seconds to the base class.
        val clampedSeconds = seconds.coerceIn(0f, 1f)
        if (name != "walk/end") return super.getTransitionSpeed(name, seconds)
        val fraction = MathUtil.inverseLerp(clampedSeconds, 0f, 0.56f)
        val startSpeed = currentWalkSpeed
        // Linear slowdown from the current speed to zero; a fraction of 0.5 gives half the current
        // speed, and a fraction of 1 stops him.
        return startSpeed + (0f - startSpeed) * fraction
    }

    /**
     * True only while the active script is a running pause; a suspended actor always reports
     * false, even if a pause is running.
     */
    fun isDelayScriptRunning(): Boolean {
        if (isSuspended()) return false
        val active = script ?: return false
        if (active !is DelayScript) return false
        return active.isRunning
    }

    fun showGrandma() {
        val grandma = gameWorld.grandmaActor
        // Converts between the two actors' screen scales; for example, grandpa at 1 and grandma at
        // 0.8 give 1.25, so the horizontal offset is -18.75.
        val scaleRatio = getScreenScale() / grandma.getScreenScale()
        val offset = Vector2(scaleRatio * -15f, scaleRatio * 0f)
        attachActorToSlot("grandma", "grandma", 0f, -scaleRatio, 0f, 0f, 0f, offset.toArray()[0], offset.toArray()[1], 0f, true, grandma)
        // Grandma is now drawn through grandpa's slot, so her own actor is hidden to avoid showing
        // her twice; swapToGrandma reverses this.
        grandma.setVisible(false)
    }

    fun swapToGrandma() {
        val grandma = gameWorld.grandmaActor
        val grandpaName = name as String
        detachSkeleton(grandpaName, "grandma")
        grandma.setVisible(true)
    }

    /**
     * The pause length is drawn in milliseconds from MODE_4_PAUSE_RANGE_MS in mode 4 and from
     * PAUSE_RANGE_MS otherwise. A disposed actor schedules nothing.
     */
    fun playDelayScript() {
        if (isDisposed) return
        // Mode 4 always uses the 20–30 s range; other modes use PAUSE_RANGE_MS, which shrinks to
        // 8000–8001 ms in debug.
        val delayMs = if (view.context.mode == 4) {
            // nextInt with an IntRange includes both ends, so 30000 can be drawn.
            randomSource.nextInt(MODE_4_PAUSE_RANGE_MS)
        } else {
            randomSource.nextInt(PAUSE_RANGE_MS)
        }
        val delay = DelayScript(delayMs)
        delay.setTicker(view.stage.ticker)
        delay.onFinishSignal.addListener(delayEndListener)
        runScript(delay)
    }

    /**
     * Returns false during a pause and for scripts that are not GrandpaBaseScene; otherwise it is
     * true only when a ReactionScript is in its start, active or finish state, or when the state
     * machine is in a HomeHumanScript in or out state.
     */
    fun isCurrentScriptSpecial(): Boolean {
        if (isDelayScriptRunning()) return false
        val activeScript = script ?: return false
        val grandpaScript: ActorScript = activeScript as? GrandpaBaseScene ?: return false
        if (grandpaScript is ReactionScript && listOf(ReactionScript.StartState::class, ReactionScript.ActiveState::class, ReactionScript.FinishState::class).contains(grandpaScript.stateMachine.currentTaskClass)) {
            return true
        }
        return listOf(HomeHumanScript.HomeInState::class, HomeHumanScript.HomeOutState::class).contains(grandpaScript.stateMachine.currentTaskClass)
    }

    fun setSkinOverride(skin: String?) {
        skinOverride = skin
    }

    /** Dresses grandpa in [outfit] now (SkiScene, GrandpaIceSkating); null keeps what he wears. */
    fun setOutfit(outfit: String?) {
        if (outfit == null) return
        spineObject.getSkeleton().setSkin(outfit)
        spineObject.getSkeleton().setToSetupPose()
    }

    /** A locked grandpa keeps his skin: taps do not change it (the skating shot). */
    fun setLocked(locked: Boolean) {
        isLocked = locked
    }

    /** Grandpa's role picks his skeleton, e.g. "fisherman" (GrandpaFishing). */
    fun setRole(role: String) {
        // prepareSkeleton rebuilds from skeletonName + ".skel", so the role must be set before the
        // call below.
        skeletonName = role
        prepareSkeleton()
    }

    fun getMood(): Mood = grandpaState.mood

    /**
     * Registers for weather changes so grandpaState is refreshed, then refreshes it once now.
     * Normal play picks a scene at once, while mode 4 and debug builds begin with a pause.
     */
    fun start() {
        view.context.weather.onChange.addListener(onWeatherChange)
        resetState()
        if (view.context.mode != 4 && !Settings.debug) {
            playNextScript()
        } else {
            playDelayScript()
        }
    }

    override fun doDispose() {
        super.doDispose()
        // Removes the same lambda instance that start added; if start never ran, there is nothing
        // to remove.
        view.context.weather.onChange.remove(onWeatherChange)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Taps are only handled while the actor is on stage; doStageRemoved unregisters the same
        // function.
        onTap.addListener(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove<RsMotionEvent>(::onTap)
    }

    fun playNextScript() {
        // Neither disposal nor globally paused scripts reschedule anything, so the loop stays
        // stopped until something calls this again.
        if (isDisposed || Settings.scriptsPaused) return
        if (isSuspended()) {
            // While suspended, no scene is picked; the loop just keeps pausing and checking again.
            playDelayScript()
            return
        }
        // With grandma hidden, one call in five on average goes to her visit instead of a random
        // scene.
        if (!gameWorld.grandmaActor.isVisible() && Random.nextFloat() < 0.2f) {
            playGrandmaVisit()
            return
        }
        // Up to 64 draws. A null script with SUCCESS counts as done (requestNeighbor). A scene
        // that passes isScriptAvailable is started unless the factory already started it, as
        // tryPartnerScript and tryWeatherWatch do. A failing scene that is already running is
        // cancelled, and the next draw follows.
        repeat(64) {
            val randomAction = createRandomAction()
            val scene = randomAction.second as GrandpaBaseScene?
            if (scene == null) {
                if (randomAction.first == ActionStatus.SUCCESS) return
            } else {
                if (isScriptAvailable(scene)) {
                    if (!scene.isRunning) {
                        scene.setMood(grandpaState.mood)
                        scene.onFinishSignal.addListener(scriptEndListener)
                        runScript(scene)
                    }
                    return
                }
                // Covers scenes the factory started itself; they are cancelled when conditions
                // reject them, and the cancellation keeps scriptEndListener from scheduling
                // anything.
                if (scene.isRunning) {
                    scene.cancel()
                }
            }
        }
        // After 64 misses, a pause follows, so the next attempt comes after 20–30 s rather than
        // blocking here.
        playDelayScript()
    }

    private fun onTap(e: RsMotionEvent) {
        // Does nothing while the world is not interactive or while setLocked holds the skin.
        if (!gameWorld.isInteractive) return
        if (isLocked) return
        skinIndex++
        val skins = availableSkins()
        // Wraps around the region's list: WEST has 5 skins and other regions 6, so index 6 on a
        // 6-entry list returns to 0.
        skinIndex %= skins.size
        spineObject.getSkeleton().setSkin(skins[skinIndex])
        spineObject.getSkeleton().setToSetupPose()
    }

    private fun availableSkins(): List<String> {
        return if (villageLandscape.info.region == LandscapeInfo.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }
    }

    private val partnerActor: SpineActor?
        get() = gameWorld.dogActor

    private fun isNight(): Boolean {
        return context.sunState.isNight()
    }

    private fun resetState() {
        grandpaState.update()
    }

    private fun isScriptAvailable(script: GrandpaBaseScene): Boolean {
        // Throws if the registry has no entry for this scene id.
        val conditions = checkNotNull(sceneConditions[script.id])
        val temperatureRange = conditions.temperature.min..conditions.temperature.max
        val feelsLikeRange = conditions.feelsLike.min..conditions.feelsLike.max
        val weather = view.context.weather
        val hour = TimeUtil.getHour(view.context.moment.localTime)
        val sky = view.context.weather.sky
        val cloudsId = sky.clouds.id
        val precipitation = sky.precipitation
        // Feels-like temperature falls back to air temperature when it is undefined; an undefined
        // value then skips its range check.
        val feelsLike = if (weather.feelsLike.temperature.isDefined()) {
            weather.feelsLike.temperature
        } else {
            weather.temperature
        }
        // The season must be listed, and an empty cloud list allows any clouds. Both temperature
        // ranges include their ends; for example, with -5..25, 25 passes and 26 fails.
        if (conditions.seasons.contains(view.context.seasonState.seasonId) &&
            (conditions.clouds.isEmpty() || conditions.clouds.contains(cloudsId)) &&
            (!weather.temperature.isDefined() || temperatureRange.contains(weather.temperature.value)) &&
            (!feelsLike.isDefined() || feelsLikeRange.contains(feelsLike.value))
        ) {
            // The second group needs the local hour in conditions.hours. Being tired,
            // precipitation and fog each block the scene unless the entry allows them.
            if (hour in conditions.hours &&
                (conditions.allowsTired || !grandpaState.isTired()) &&
                (conditions.allowsPrecipitation || !precipitation.isActive()) &&
                (conditions.allowsFog || !sky.hasFog())
            ) {
                return true
            }
        }
        return false
    }

    private fun areChickensReady(): Boolean {
        // There are no chicken scenes at night or before the first child named chicken has loaded
        // its skeleton.
        if (isNight()) return false
        val chickenHash = NameHash.of("chicken")
        val chicken = gameWorld.container.children.firstOrNull { it.nameHash == chickenHash } as? SpineActor
            ?: return false
        return chicken.spineObject.isLoaded()
    }

    private fun createChickenAction(): Pair<ActionStatus, Script?> {
        if (!areChickensReady()) {
            return Pair(ActionStatus.FAILED, null)
        }
        // Counts creatures per activity and follows the most common one.
        val counts = mutableMapOf<Int, Int>()
        // Tallies the flock by activity id; for example, with ids 3, 3 and 25 the count for 3 is
        // 2.
        gameWorld.chickenFlock.forEachCreature { creature ->
            val activityId = creature.activityId
            val count = counts[creature.activityId]
            counts[activityId] = if (count != null) 1 + count else 1
        }
        // An empty flock yields no entry and fails. On a tie, the id counted first wins, since
        // mutableMapOf keeps insertion order and maxByOrNull returns the first maximum.
        val entry = counts.entries.maxByOrNull { it.value } ?: return Pair(ActionStatus.FAILED, null)
        return if (entry.key == 25) {
            Pair(ActionStatus.SUCCESS, ReactionScript(this, 1))
        } else {
            Pair(ActionStatus.SUCCESS, ChickenScript(this, grandpaState))
        }
    }

    private fun createRandomAction(): Pair<ActionStatus, Script?> {
        // Phase 0 only offers the two reaction variants; every other phase uses the full table.
        return if (grandpaState.phase == 0) createBasicAction() else createFullAction()
    }

    private fun createBasicAction(): Pair<ActionStatus, Script?> {
        // Two entries of equal weight, so neither reaction variant is favoured; the else branch is
        // unreachable with these ids.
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
                Pair(1f, 0), Pair(1f, 1), Pair(1f, 2), Pair(1f, 3), Pair(1f, 4), Pair(1f, 5), Pair(1f, 6), Pair(1f, 7),
                Pair(1f, 8), Pair(1f, 9), Pair(0.4f, 10), Pair(if (grandpaState.isHungry()) 9f else 1f, 11),
                Pair(1f, 12), Pair(1f, 13), Pair(1f, 14), Pair(1f, 15), Pair(1f, 16), Pair(1f, 17), Pair(1f, 18),
                Pair(1f, 19), Pair(if (!grandpaState.isThirsty()) 0.1f else 9f, 20), Pair(1f, 21), Pair(1f, 22),
                Pair(100f, 23), Pair(1f, 24), Pair(1f, 25), Pair(1f, 26), Pair(1f, 27), Pair(1f, 28)
            )
        ).next()
        return when (action) {
            0 -> Pair(ActionStatus.SUCCESS, PoseScript(this, 0, grandpaState))
            1 -> Pair(ActionStatus.SUCCESS, PoseScript(this, 1, grandpaState))
            2 -> Pair(ActionStatus.SUCCESS, GrandpaBenchBehavior(this, 0, grandpaState.mood))
            3 -> Pair(ActionStatus.SUCCESS, GrandpaBenchBehavior(this, 1, grandpaState.mood))
            4 -> Pair(ActionStatus.SUCCESS, GrandpaWorkout(this, 0, grandpaState.mood))
            5 -> Pair(ActionStatus.SUCCESS, WorkScript(this, grandpaState))
            6 -> Pair(ActionStatus.SUCCESS, GrandpaBenchBehavior(this, 3, grandpaState.mood))
            // Fails when the world has no dog; otherwise the scene may already be running when
            // this returns.
            7 -> tryPartnerScript(partnerActor, 0) { it.setMood(grandpaState.mood) }
            8 -> Pair(ActionStatus.SUCCESS, PipeScript(this))
            9 -> Pair(ActionStatus.SUCCESS, BenchScene(this, grandpaState.mood))
            10 -> Pair(ActionStatus.SUCCESS, WoodcutterScene(this, grandpaState.mood))
            11 -> Pair(ActionStatus.SUCCESS, GestureScript(this, 0, grandpaState))
            12 -> Pair(ActionStatus.SUCCESS, RestScript(this, grandpaState))
            13 -> Pair(ActionStatus.SUCCESS, GrandpaDigging(this, grandpaState.mood))
            14 -> Pair(ActionStatus.SUCCESS, GrandpaWell(this))
            15 -> Pair(ActionStatus.SUCCESS, CarryScript(this, randomSource.nextInt(2)))
            16 -> Pair(ActionStatus.SUCCESS, GrandpaWander(this, grandpaState.mood))
            17 -> Pair(ActionStatus.SUCCESS, StretchScript(this, grandpaState))
            18 -> Pair(ActionStatus.SUCCESS, SweepScript(this, grandpaState))
            19 -> tryWeatherWatch(0) { it.setMood(grandpaState.mood) }
            20 -> Pair(ActionStatus.SUCCESS, GrandpaCoffee(this, grandpaState.mood))
            // Yields no script: success only marks the neighbor as called, and a second draw while
            // the flag is set fails.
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

    private fun requestNeighbor(): Pair<ActionStatus, Script?> {
        // The flag is only set here; while it stays set, every later neighbor draw fails and
        // playNextScript draws again.
        if (gameWorld.neighbor.isCalled) {
            return Pair(ActionStatus.FAILED, null)
        }
        gameWorld.neighbor.isCalled = true
        return Pair(ActionStatus.SUCCESS, null)
    }

    fun playStroll(priority: Int) {
        val stroll = GrandpaWander(this, grandpaState.mood, priority)
        stroll.onFinishSignal.addListener(scriptEndListener)
        runScript(stroll)
    }

    fun playRest(priority: Int) {
        val rest = RestScript(this, grandpaState, priority)
        rest.onFinishSignal.addListener(scriptEndListener)
        runScript(rest)
    }

    /** Runs [block] once when grandpa's current scene ends (the cart ride ends with his still clip). */
    fun setOnComplete(block: () -> Unit) {
        // Does nothing when no script is running; the block runs once at most and is then dropped.
        script?.onFinishSignal?.addOnce { _: Script.ScriptEvent -> block() }
    }

    /** Ends grandpa's current scene (the ride's still clip), so his own day goes on. */
    fun resetAnimation() {
        script?.finish()
    }

    fun playAnimation(animation: String, priority: Int = 0) {
        val animationScript = GrandpaSingleAnimation(this, animation, priority)
        animationScript.onFinishSignal.addListener(scriptEndListener)
        runScript(animationScript)
    }

    fun playStretch(priority: Int) {
        val stretch = StretchScript(this, grandpaState, priority)
        stretch.onFinishSignal.addListener(scriptEndListener)
        runScript(stretch)
    }

    /**
     * The scene is built and checked before running; when unavailable nothing starts and FAILED is
     * returned. On success it is already running, which is why playNextScript only returns after
     * seeing it.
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

    /**
     * alternate picks variant 1 instead of 0; the mood is passed to the constructor and set again
     * before the run.
     */
    fun playSit(alternate: Boolean, priority: Int = 0) {
        val sit = GrandpaBenchBehavior(this, if (alternate) 1 else 0, grandpaState.mood, priority)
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

    fun startWorkout(priority: Int = 0) {
        val exercise = GrandpaWorkout(this, 0, grandpaState.mood, priority)
        exercise.setMood(grandpaState.mood)
        exercise.onFinishSignal.addListener(scriptEndListener)
        runScript(exercise)
    }

    fun playRead(priority: Int) {
        val read = GrandpaBenchBehavior(this, 3, grandpaState.mood, priority)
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

    /**
     * Always succeeds; the season alone picks the winter or the yard chore. playChore runs the
     * result through runGrandpaScript.
     */
    fun createChoreScript(priority: Int = 0): Pair<ActionStatus, Script> {
        return if (view.context.seasonState.seasonId == "winter") {
            Pair(ActionStatus.SUCCESS, WinterChoreScript(this, priority))
        } else {
            Pair(ActionStatus.SUCCESS, YardChoreScript(this, priority))
        }
    }

    fun playRandomPose(priority: Int) {
        // Draws variant 0, 1 or 2 from choiceRandom rather than randomSource.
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

    fun startSpade(priority: Int) {
        val dig = GrandpaDigging(this, grandpaState.mood, priority)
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
        val drink = GrandpaCoffee(this, grandpaState.mood, priority)
        drink.onFinishSignal.addListener(scriptEndListener)
        runScript(drink)
    }

    fun startBench(priority: Int) {
        val feed = BenchScene(this, grandpaState.mood, priority)
        feed.onFinishSignal.addListener(scriptEndListener)
        runScript(feed)
    }

    /**
     * Fails without building a scene when actor is null. The actor itself is not passed to
     * GrandpaDogPlay; it only decides whether the scene is tried.
     */
    fun tryPartnerScript(actor: SpineActor?, priority: Int, beforeRun: (GrandpaBaseScene) -> Unit): Pair<ActionStatus, GrandpaBaseScene?> {
        if (actor == null) {
            return Pair(ActionStatus.FAILED, null)
        }
        val partnerScript = GrandpaDogPlay(this, grandpaState.mood, priority)
        if (!isScriptAvailable(partnerScript)) {
            return Pair(ActionStatus.FAILED, null)
        }
        // beforeRun sees the scene after the availability check and before the end listener and
        // start, so it can configure it first.
        beforeRun(partnerScript)
        partnerScript.onFinishSignal.addListener(scriptEndListener)
        runScript(partnerScript)
        return Pair(ActionStatus.SUCCESS, partnerScript)
    }

    fun playReaction() {
        if (isSuspended()) return
        // Phase 0 picks variant 3 or 0 from how far energy has fallen between 0.1 and 0. Later
        // phases pick 5 at night and 4 by day.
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
        // Phase 0 always sets energy to 0.05. Later phases subtract 0.1 but never go below 0.05,
        // so 0.3 becomes 0.2 and 0.1 becomes 0.05.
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

    /**
     * Every scene run through here feeds scriptEndListener, so its end continues the
     * pause-then-pick loop.
     */
    fun runGrandpaScript(script: Script) {
        script.onFinishSignal.addListener(scriptEndListener)
        runScript(script)
    }

    fun playSleep(priority: Int = 0) {
        val sleep = SleepScript(this, priority)
        sleep.onFinishSignal.addListener(scriptEndListener)
        runScript(sleep)
    }

    fun startBucket(priority: Int = 0) {
        val water = GrandpaWell(this, priority)
        water.onFinishSignal.addListener(scriptEndListener)
        runScript(water)
    }

    fun startAxe(priority: Int = 0) {
        val chop = WoodcutterScene(this, grandpaState.mood, priority)
        chop.onFinishSignal.addListener(scriptEndListener)
        runScript(chop)
    }

    fun playGrandmaVisit(priority: Int = 0) {
        // Deferred until grandma is ready; whenReady itself decides whether that is immediate or
        // later.
        gameWorld.grandmaActor.whenReady {
            runGrandpaScript(GrandmaVisitScript(this, priority, null))
        }
    }

    /**
     * The world's scenarios (WorldModel.doRunScenario) start their scenes on the life loop's play
     * path: the mood is passed, [beforeRun] sees the scene, and the pause follows its end.
     */
    private fun playScene(scene: GrandpaBaseScene, beforeRun: (GrandpaBaseScene) -> Unit = {}) {
        // The order matters: mood first, then beforeRun, then the end listener and run, so
        // beforeRun sees a configured but not yet started scene.
        scene.setMood(grandpaState.mood)
        beforeRun(scene)
        runGrandpaScript(scene)
    }

    fun startSnowman(flags: Int, beforeRun: (GrandpaBaseScene) -> Unit) {
        playScene(SnowmanScene(this, grandpaState.mood, flags), beforeRun)
    }

    fun startSleigh(flags: Int) = playScene(GrandpaSledding(this, grandpaState.mood, flags))

    /** Bench leisure: 1 guitar, 2 balalaika, 3 book (GrandpaBenchBehavior's variants). */
    fun startLeisure(variant: Int, flags: Int) = playScene(GrandpaBenchBehavior(this, variant, grandpaState.mood, flags))

    fun startSunbathe(flags: Int) = playScene(GrandpaSunbathe(this, flags))

    /** The workout's lotus variant. */
    fun startYoga(flags: Int) = playScene(GrandpaWorkout(this, 2, grandpaState.mood, flags))

    fun startTree(flags: Int) = playScene(TreeScene(this, flags))

    fun startSkating(flags: Int) = playScene(GrandpaIceSkating(this, grandpaState.mood, flags))

    fun startThinking(flags: Int) = playScene(ThinkingScene(this, flags))

    fun startKite() = playScene(GrandpaKite(this, 0))

    /** Swimming, or with [isDuck] the rubber-duck bath. */
    fun startWater(isDuck: Boolean) = playScene(GrandpaSwimmingScene(this, isDuck, grandpaState.mood))

    fun startArtist(flags: Int) = playScene(ArtistScene(this, flags, 0))

    /** Grandpa paints grandma while she poses as the Mona Lisa (grandma's "mona" scene). */
    fun joinMona(flags: Int, variant: Int) = playScene(ArtistScene(this, flags, variant))

    fun startSki(flags: Int) = playScene(SkiScene(this, grandpaState.mood, flags))

    fun startMushroom(flags: Int) = playScene(GrandpaMushrooms(this, grandpaState.mood, flags))

    fun startScythe() = playScene(ScytheScene(this, 0))

    /** The shaman dance with the tambourine. */
    fun startTamburin(flags: Int) = playScene(GrandpaShaman(this, grandpaState.mood, flags))

    /** The walk around the house, turning at its corners. */
    fun startTurns() = playScene(GrandpaWalkAround(this))

    fun startPigChase() = playScene(GrandpaPursuit(this))

    /** The fetch game with [dog]; nothing without a dog. */
    fun startDogPlay(dog: SpineActor?, flags: Int, beforeRun: (GrandpaBaseScene) -> Unit) {
        // Without a dog, nothing starts and the current script keeps running.
        if (dog == null) return
        playScene(GrandpaDogPlay(this, grandpaState.mood, flags), beforeRun)
    }

    /** Patty-cake with grandma, once her skeleton has loaded. */
    fun playWhenLoaded(flags: Int) {
        gameWorld.grandmaActor.whenReady { playScene(GrandpaPattyCake(this, flags)) }
    }

    /** The season's scene by the pond: fishing, or skating on the ice in winter. */
    fun playSeasonalScript(flags: Int) {
        if (view.context.seasonState.seasonId == "winter") {
            playScene(GrandpaIceSkating(this, grandpaState.mood, flags))
        } else {
            playScene(GrandpaFishing(this, flags))
        }
    }

    fun runTestScript() = playScene(GrandpaTestbed(this, grandpaState.mood, 0))

    /** Like whenIdle (Actor), once grandma is idle too. */
    fun whenAllIdle(action: (Actor) -> Unit) {
        // Nested waits: grandma's idle callback registers grandpa's own whenIdle, so action runs
        // only after both have become idle, in that order.
        gameWorld.grandmaActor.whenIdle { _: Actor -> whenIdle(action) }
    }

    companion object {
        // Pause between scripts, in milliseconds.
        private val PAUSE_RANGE_MS = if (Settings.debug) IntRange(8000, 8001) else IntRange(20000, 30000)
        private val MODE_4_PAUSE_RANGE_MS = IntRange(20000, 30000)
        /**
         * Skins that turn on the extra slots in applySlotColors; every other skin turns them off.
         */
        private val SKIN_NAMES = arrayOf("sport", "sport2", "winter", "winter2", "winter_american")
    }

    /**
     * Result of the action factories: FAILED tells playNextScript to draw again, and SUCCESS with
     * a null script ends the pick without a scene.
     */
    enum class ActionStatus {
        SUCCESS,
        FAILED
    }
}
