/*
 * Loads the village's spine scenery, builds its animals, grandparents and tractor, and drives them
 * from taps, debug keys, scenario ids and wind and weather changes. The preload task binds the
 * door, well, stump, tree, tree-add and optional snowman spines into fields that doAfterAttach
 * later reads, so attach fails with an error if preload did not bind a required one. On attach,
 * controllers and actors come from ActorFactory and listeners go onto the context, sky and weather
 * signals. doDetach undoes that wiring and disposes the actors, and doDispose frees the spines,
 * the lazy control and the spine manager that doInit created.
 */
package village

import actors.Actor
import app.cat.behavior.Cat
import chicken.ChickenFlock
import util.Settings
import control.ControlFactory
import control.LazyControl
import controller.BenchController
import controller.DoorController
import app.grandma.CowActor
import dog.DogActor
import grandma.GrandmaVillageSprite
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import app.grandpa.GrandpaPursuit
import horse.Horse
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import landscapecontext.LandscapeContextDelta
import navigation.NavGrid
import pathfinding.Pathfinder
import pig.PigActor
import app.event.ActionQueue
import rs.core.event.DeltaEvent
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyboardEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import landscape.LandscapeElement
import spineruntime.SpineNatives
import village.tractor.VillageTractor
import math.Color
import math.MathUtil
import app.landscape.script.DrinkController
import app.landscape.script.NavGraphDebug
import app.landscape.script.VillageLandscape
import app.landscape.script.VillageShots
import rs.lib.mp.pixi.Container
import landscape.Landscape
import sound.SoundManager

class WorldModel(landscape: VillageLandscape, path: String) : LandscapeElement(landscape, path) {
    /**
     * Made in doInit and destroyed in doDispose after a consistency check, then reset to 0, so a
     * non-zero value marks a live manager.
     */
    var spineManagerId: Long = 0L
        private set
    lateinit var grandpaActor: GrandpaActor
    lateinit var dogActor: DogActor
    lateinit var catActor: Cat
    lateinit var horseActor: Horse
    lateinit var cowActor: CowActor
    lateinit var pigActor: PigActor
    lateinit var treeActor: Actor
    private lateinit var tractorActor: VillageTractor
    lateinit var grandmaActor: GrandmaVillageSprite

    // What grandpa's life loop reads of the world (GrandpaActor): grandma, whether taps reach the
    // actors (the part's interactive flag), and the neighbour he calls once.
    val neighbor = Neighbor()

    /** The neighbour grandpa calls over: the visit lasts a minute, then grandpa's life goes on. */
    inner class Neighbor {
        // Setting true starts a new one-minute DelayScript on each assignment. Setting false only
        // stores the value.
        var isCalled = false
            set(value) {
                field = value
                if (value) {
                    val visit = scripting.DelayScript(NEIGHBOR_VISIT_MS)
                    visit.setTicker(time.Timeline.main)
                    // The finish handler writes the backing field directly, so the setter is not
                    // re-entered and no further visit is started.
                    visit.onFinishSignal.listen { _: Any? ->
                        field = false
                        // A scene started meanwhile (a scenario) goes on; its end resumes the loop.
                        if (grandpaActor.script == null) grandpaActor.playDelayScript()
                    }
                    visit.start()
                }
            }
    }

    /**
     * Disposed in doDetach, before the spines are pulled out of their holders.
     */
    val scenePartController: ScenePartController = ScenePartController(this)
    /**
     * Holds the delayed "rain" action and is shared with drinkController; doDetach cancels
     * everything in it before disposing it.
     */
    val actionQueue: ActionQueue = ActionQueue()
    /**
     * These spine fields are filled by the preload callbacks below. The snowman one may stay null
     * when the snowman is not loaded.
     */
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    var treeSpine: SpineObject? = null
        private set
    var snowmanSpine: SpineObject? = null
    private var treeAddSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController
    private val navGraphDebug: NavGraphDebug = NavGraphDebug(landscape)
    val pathfinder: Pathfinder = Pathfinder(this)
    lateinit var chickenFlock: ChickenFlock

    val roadNodes: List<Int> = listOf(24, 5, 0, 23, 1, 21, 22)
    val pastureNodes: List<Int> = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    /**
     * Built from the renderer on first access. doInit sets its play state, doPauseChange flips it,
     * and doDispose disposes it.
     */
    val lazyControl: LazyControl by lazy { ControlFactory.create(renderer) }
    val actorFactory = ActorFactory(this)
    /**
     * Name of the storm loop last started on track 0 of the tree-add spine; "" means no storm loop
     * is running.
     */
    private var currentStormAnimation: String = ""
    val villageShots: VillageShots

    init {
        currentStormAnimation = ""
        this.villageShots = VillageShots(this)
    }

    /**
     * Each required binder throws IllegalStateException when the loader hands back null, so a
     * missing asset stops preload instead of failing later in doAfterAttach.
     */
    private fun bindDoorSpine(spine: SpineObject?) {
        doorSpine = spine ?: error("Required value was null.")
    }

    private fun bindWellSpine(spine: SpineObject?) {
        wellSpine = spine ?: error("Required value was null.")
    }

    private fun bindStumpSpine(spine: SpineObject?) {
        stumpSpine = spine ?: error("Required value was null.")
    }

    private fun bindTreeSpine(spine: SpineObject?) {
        treeSpine = spine ?: error("Required value was null.")
    }

    private fun bindTreeAddSpine(spine: SpineObject?) {
        treeAddSpine = spine ?: error("Required value was null.")
    }

    /**
     * Unlike the other binders, this one accepts null, since the snowman is optional.
     */
    private fun bindSnowmanSpine(spine: SpineObject?) {
        snowmanSpine = spine
    }

    private fun tapCat(actor: Actor) {
        catActor.scheduleIdleScript()
    }

    private fun tapDog(actor: Actor) {
        dogActor.runWalkAction()
    }

    private fun tapHorse(actor: Actor) {
        horseActor.playWalk()
    }

    private fun tapCow(actor: Actor) {
        cowActor.playWalk()
    }

    private fun tapGrandma(actor: Actor) {
        grandmaActor.checkMilkBowl()
    }

    private fun isSnowmanBuiltRecently(): Boolean {
        // True when the stored build time is at most 7 days (604,800,000 ms) before the model's
        // current time. For example, a snowman built 3 days ago gives 259,200,000 ≤ 604,800,000,
        // so it counts as recent.
        return view.model.time.value - landscape.info.getTimestamp("snowman_build_timestamp") <= TimeUnit.DAYS.toMillis(7)
    }

    private fun tapGrandpa(actor: Actor) {
        grandpaActor.playWhenLoaded(1)
    }

    private fun tapGrandmaAlternate(actor: Actor) {
        grandmaActor.runTestScript()
    }

    /**
     * Collects one load per required spine, plus the snowman when it was built recently or is
     * forced by a setting or the companion flag. The composite is started here before it is
     * returned.
     */
    override fun doCreatePreloadTask(): Task {
        val task = CompositeTask()
        task.add(actorFactory.loadDoorSpine { spine -> bindDoorSpine(spine as SpineObject?) })
        task.add(actorFactory.loadWellSpine { spine -> bindWellSpine(spine as SpineObject?) })
        task.add(actorFactory.loadStumpSpine { spine -> bindStumpSpine(spine as SpineObject?) })
        task.add(actorFactory.loadTreeSpine { spine -> bindTreeSpine(spine as SpineObject?) })
        task.add(actorFactory.loadTreeAddSpine { spine -> bindTreeAddSpine(spine as SpineObject?) })
        if (this.isSnowmanBuiltRecently() || Settings.forceSnowman || Settings.testMode || snowmanForced) {
            task.add(actorFactory.loadSnowmanSpine { spine -> bindSnowmanSpine(spine as SpineObject?) })
        }
        task.start()
        return task
    }

    override fun doInit() {
        lazyControl.setPlay(isPlay)
        // The manager id is kept so that doDispose can check and destroy this same manager.
        spineManagerId = SpineNatives.runtime.spine.createSpineManager()
    }

    /**
     * Controllers go first, then each spine is taken out of its named SpineActor, then the actors
     * are disposed, and finally the listeners added in doAfterAttach are removed and pending
     * actions are cancelled.
     */
    override fun doDetach() {
        log("=== LifePart.doDetach()")
        doorController.dispose()
        scenePartController.dispose()
        detachSpine(container.getChildByName("door_spn"), doorSpine)
        detachSpine(container.getChildByName("well_spn"), wellSpine)
        detachSpine(container.getChildByName("stump_spn"), stumpSpine)
        detachSpine(container.getChildByName("tree_spn"), treeSpine)
        detachSpine(container.getChildByName("tree_add_spn"), treeAddSpine)
        // The snowman holder is searched for recursively and may be absent; detachSpine simply
        // returns when no holder is found.
        detachSpine(container.getChildByNameOrNullRecursive("snowman_spn"), snowmanSpine)
        disposeActors()
        landscape.context.onChange.remove(::onLandscapeContextChange)
        landscape.view.sky.onChange.remove(::onSkyChange)
        landscape.view.model.weather.onChange.remove(::onWeatherChange)
        actionQueue.cancelAll()
        actionQueue.dispose()
        log("=== ~LifePart.doDetach()")
    }

    /**
     * Order matters here: the controllers need the preloaded door spine, every actor is created
     * before finishActors, and tap listeners are added before any actor starts.
     */
    override fun doAfterAttach() {
        log("=== LifePart.doAfterAttach()")
        ActorUtil.initContainer(container)
        navGraphDebug.updateVisibility()
        pathfinder.attach(view)
        currentStormAnimation = ""
        landscape.context.onChange.addListener(::onLandscapeContextChange)
        landscape.view.sky.onChange.addListener(::onSkyChange)
        landscape.view.model.weather.onChange.addListener(::onWeatherChange)
        // The door spine must have been bound by the preload task; a null value throws.
        doorController = DoorController(this.doorSpine ?: error("Required value was null."), view)
        benchController = BenchController(view)
        chickenFlock = ChickenFlock(view)
        grandpaActor = actorFactory.createGrandpa()
        dogActor = actorFactory.createDog()
        horseActor = actorFactory.createHorse()
        cowActor = actorFactory.createCow()
        pigActor = actorFactory.createPig()
        catActor = actorFactory.createCat()
        tractorActor = actorFactory.createTractor()
        grandmaActor = actorFactory.createGrandma()
        // Called once, after all of the factory's actors above exist.
        actorFactory.finishActors()
        // A tap on a character runs its tap scene once the character is idle, as the scenario ids do.
        listOf<Pair<Actor, (Actor) -> Unit>>(
            catActor to ::tapCat, dogActor to ::tapDog, horseActor to ::tapHorse, cowActor to ::tapCow,
            grandmaActor to ::tapGrandma, grandpaActor to ::tapGrandpa, tractorActor to ::tapTractor
        ).forEach { (actor, tap) -> actor.onTap.addListener { _: RsMotionEvent -> actor.whenIdle(tap) } }
        // The horse starts in every mode. The others start only outside test mode, and the cat is
        // started later when in test mode. The pig gets neither a start call nor a tap listener
        // here.
        horseActor.start()
        if (!Settings.testMode) {
            // Grandpa's life loop (his next script, or a pause) begins only here.
            grandpaActor.start()
            dogActor.start()
            cowActor.start()
            tractorActor.start()
            grandmaActor.start()
            catActor.start()
            chickenFlock.start()
        }
        // The required scenery spines are attached only after the actors exist; any one still null
        // throws.
        actorFactory.attachWell(this.wellSpine ?: error("Required value was null."))
        actorFactory.attachStump(this.stumpSpine ?: error("Required value was null."))
        treeActor = actorFactory.createTree(this.treeSpine ?: error("Required value was null."))
        actorFactory.attachTreeAdd(this.treeAddSpine ?: error("Required value was null."))
        // The snowman is attached only when it is recent or forced by the companion flag.
        if (isSnowmanBuiltRecently() || snowmanForced) {
            actorFactory.attachSnowman(snowmanSpine)
        }
        if (Settings.testMode) {
            catActor.start()
        }
        // Applies the current wind once at attach. The null argument is harmless because
        // onSkyChange never reads its event.
        onSkyChange(null)
        if (Settings.debug) {
            setupDebug()
        }
        log("=== ~LifePart.doAfterAttach()")
    }

    override fun doPauseChange(paused: Boolean) {
        // A paused element stops the control's play; resuming restarts it.
        lazyControl.setPlay(!paused)
    }

    /**
     * Returns false when not attached, when grandpa is not loaded outside debug mode, or when the
     * id is null or unknown, and true once an id has been dispatched. For example, "cart" in
     * winter picks animation 4 or 5, otherwise 2 or 3.
     */
    override fun doRunScenario(scenarioId: String?): Boolean {
        if (!this.isAttached) {
            return false
        }
        if (!Settings.debug && !grandpaActor.isLoaded) {
            return false
        }
        if (scenarioId == null) {
            return false
        }
        when (scenarioId) {
            "1" -> {
                log("1")
                grandpaActor.runGrandpaScript(GrandpaPursuit(grandpaActor))
            }
            "2" -> log("2")
            "snowman" -> grandpaActor.startSnowman(1, ::ignoreLifeEventAlternate)
            "sleigh" -> grandpaActor.startSleigh(1)
            "guitar" -> grandpaActor.startLeisure(1, 1)
            "sunbathe" -> grandpaActor.startSunbathe(1)
            "fish" -> grandpaActor.whenIdle(::tapGrandpaAlternate)
            "yoga" -> grandpaActor.startYoga(1)
            "tree" -> grandpaActor.startTree(1)
            "skating" -> grandpaActor.startSkating(1)
            "thinking" -> grandpaActor.startThinking(1)
            "book" -> grandpaActor.startLeisure(3, 1)
            "spade" -> grandpaActor.startSpade(1)
            "kite" -> grandpaActor.startKite()
            "duck" -> grandpaActor.startWater(true)
            "swim" -> grandpaActor.startWater(false)
            "artist" -> grandpaActor.startArtist(0)
            "cup" -> grandpaActor.playDrink(1)
            "workout" -> grandpaActor.startWorkout(1)
            "horse" -> {
                // Each call picks one of the three horse animation indices at random.
                val animations = listOf(0, 1, 6)
                horseActor.playAnimationAt(animations.random(Random), true)
            }
            "cart" -> {
                val animations = if (view.model.season.value == "winter") listOf(4, 5) else listOf(2, 3)
                horseActor.playAnimationAt(animations.random(Random), true)
            }
            "cat" -> if (::catActor.isInitialized) catActor.playIdle()
            "dog" -> if (::dogActor.isInitialized) dogActor.playIdle()
            "cow" -> cowActor.playRandomAction()
            "ski" -> grandpaActor.startSki(1)
            "axe" -> grandpaActor.startAxe()
            "balalayka" -> grandpaActor.startLeisure(2, 1)
            "mushroom" -> grandpaActor.startMushroom(1)
            "scythe" -> grandpaActor.startScythe()
            "milk" -> grandmaActor.startMilking(2)
            "mona" -> grandmaActor.startMona(1, ::playGrandpaPattern)
            "tamburin" -> grandpaActor.startTamburin(1)
            "patty_cake" -> grandpaActor.whenAllIdle(::tapGrandpa)
            "turns" -> grandpaActor.startTurns()
            "bucket" -> grandpaActor.startBucket()
            "dog_play" -> grandpaActor.whenAllIdle(::playGrandpaSequence)
            "pig_chase" -> grandpaActor.startPigChase()
            "test_cat" -> if (::catActor.isInitialized) catActor.whenIdle(::tapCat)
            "test_dog" -> dogActor.whenIdle(::tapDog)
            "test_horse" -> horseActor.whenIdle(::tapHorse)
            "test_cow" -> cowActor.whenIdle(::tapCow)
            "test_grandma" -> grandmaActor.whenIdle(::tapGrandmaAlternate)
            "test_grandpa" -> grandpaActor.whenIdle(::tapGrandpaOther)
            "grandma" -> grandmaActor.whenIdle(::tapGrandma)
            "tractor" -> tractorActor.whenIdle(::tapTractor)
            "bench" -> grandpaActor.startBench(0)
            else -> return false
        }
        return true
    }

    private fun playGrandpaPattern() {
        grandpaActor.joinMona(1, 2)
    }

    private fun tapTractor(actor: Actor) {
        tractorActor.spawnAt(1)
    }

    private fun ignoreLifeEventAlternate(scene: GrandpaBaseScene) {
    }

    private fun playGrandpaSequence(actor: Actor) {
        grandpaActor.startDogPlay(dogActor, 1, ::ignoreLifeEvent)
    }

    private fun ignoreLifeEvent(scene: GrandpaBaseScene) {
    }

    private fun tapGrandpaAlternate(actor: Actor) {
        grandpaActor.playSeasonalScript(1)
    }

    private fun tapGrandpaOther(actor: Actor) {
        grandpaActor.runTestScript()
    }

    override fun doKeyEvent(e: KeyboardEvent) {
        // Only events with action 0 are handled; all others are ignored.
        if (e.action != 0) {
            return
        }
        when (e.keyCode) {
            8 -> runScenario("1")
            9 -> runScenario("2")
            // Ids "3" and "4" match no case in doRunScenario, so these keys end in its else branch
            // and return false.
            10 -> runScenario("3")
            11 -> runScenario("4")
            36 -> runScenario("test_horse")
            35 -> runScenario("test_grandpa")
            31 -> runScenario("test_cat")
            32 -> runScenario("test_dog")
            51 -> runScenario("test_cow")
            41 -> runScenario("test_grandma")
        }
    }

    /**
     * A second call throws. The spines are disposed before super.doDispose, and check fails with
     * IllegalStateException if the manager is inconsistent, leaving it undestroyed.
     */
    override fun doDispose() {
        log("=== LifePart.doDispose()")
        if (isDisposed) {
            throw IllegalStateException("LifePart is already disposed")
        }
        disposeSpine(doorSpine)
        disposeSpine(wellSpine)
        disposeSpine(stumpSpine)
        disposeSpine(treeSpine)
        disposeSpine(treeAddSpine)
        disposeSpine(snowmanSpine)
        lazyControl.dispose()
        super.doDispose()
        val natives = SpineNatives
        check(natives.runtime.checkConsistency(spineManagerId))
        natives.runtime.spine.destroySpineManager(spineManagerId)
        spineManagerId = 0L
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // Assumes every event carries a LandscapeContextDelta; any other event type throws
        // ClassCastException.
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        // The flock is refreshed only on a full change or a season change.
        if (delta.all || delta.seasonChange) {
            chickenFlock.update()
        }
    }

    private fun onSkyChange(e: DeltaEvent?) {
        val direction = Math.signum(landscape.context.windSpeed)
        val speed = Math.abs(landscape.context.windSpeed)
        // strength = 0.6125·v²/137.8125, clamped to 0..1. A wind speed of 7.5 gives
        // 34.453125/137.8125 = 0.25, which falls in the first storm band. Speeds of 15 or more
        // clamp to 1.
        val strength = Math.min(Math.max(0.6125f * (speed * speed) / 137.8125f, 0.0f), 1.0f)
        // Returns early when the tree spine or its track-1 entry is missing, so the tree-add part
        // is skipped too.
        val state = treeSpine?.state ?: return
        val current = state.getCurrent(1) ?: return
        // The sway is set against the wind's sign. For example, a wind of -7.5 sets alpha to 0.25.
        current.setAlpha(-direction * strength)
        val treeAddActor = container.getChildByName("tree_add_spn") as? SpineActor ?: return
        val addState = treeAddSpine?.state ?: return
        // Positive wind gives direction 1; zero or negative wind gives 2.
        treeAddActor.direction = if (direction > 0.0f) 1 else 2
        var entry: SpineTrackEntry? = addState.getCurrent(0)
        val animation = if (landscape.context.model.season.value == "winter") {
            when {
                strength < 0.2f -> ""
                strength < 0.333f -> "winter_storm_snow"
                strength < 0.666f -> "winter_storm_snow2"
                else -> "winter_storm_snow3"
            }
        } else {
            when {
                strength < 0.2f -> ""
                strength < 0.333f -> "autumn_storm_leaf"
                strength < 0.666f -> "autumn_storm_leaf2"
                else -> "autumn_storm_leaf3"
            }
        }
        // An empty name means calm: the running loop is stopped after its current pass, and
        // currentStormAnimation is cleared so the next storm starts its loop again.
        if (animation == "") {
            entry?.setLoop(false)
            currentStormAnimation = animation
        } else if (currentStormAnimation != animation) {
            currentStormAnimation = animation
            entry = addState.setAnimation(0, animation, true)
        }
        // Applies to whichever entry is current, including a calm loop just told to stop, and to a
        // loop just started.
        entry?.setTimeScale(MathUtil.normalize(strength, 0.2f, 1.0f) * 1.2f + 0.35f)
    }

    private fun onWeatherChange(value: Any?) {
        if (view.model.weather.current.rain.isActive) {
            // The contains check keeps a single pending "rain" action while rain lasts; it is
            // scheduled with a delay of 8000.
            if (!actionQueue.contains("rain")) {
                actionQueue.schedule(ActionQueue.Action("rain", null), 8000)
            }
        } else {
            actionQueue.remove("rain")
        }
    }

    // Debug hook, intentionally empty
    private fun setupDebug() {
    }

    /**
     * Acts only when the child is a live SpineActor and the spine is non-null; its content is
     * replaced with an empty DisplayObject so the holder no longer refers to the spine.
     */
    private fun detachSpine(child: DisplayObject?, spine: SpineObject?) {
        val actor = child as? SpineActor ?: return
        if (!actor.isDisposed && spine != null) {
            actor.removeChild(spine)
            actor.content = DisplayObject()
        }
    }

    /**
     * The container's children are disposed first. Each actor is then disposed only if it is not
     * already; only the cat and grandma are checked for initialization, so the rest assume
     * doAfterAttach ran.
     */
    private fun disposeActors() {
        chickenFlock.dispose()
        container.disposeChildren()
        if (!dogActor.isDisposed) {
            dogActor.dispose()
        }
        if (::catActor.isInitialized && !catActor.isDisposed) {
            catActor.dispose()
        }
        if (!horseActor.isDisposed) {
            horseActor.dispose()
        }
        if (!cowActor.isDisposed) {
            cowActor.dispose()
        }
        if (!pigActor.isDisposed) {
            pigActor.dispose()
        }
        if (!tractorActor.isDisposed) {
            tractorActor.dispose()
        }
        if (::grandmaActor.isInitialized && !grandmaActor.isDisposed) {
            grandmaActor.dispose()
        }
        if (!grandpaActor.isDisposed) {
            grandpaActor.dispose()
        }
    }

    /**
     * Skips null and already-disposed spines, so the optional snowman and repeated teardown are
     * both tolerated.
     */
    private fun disposeSpine(spine: SpineObject?) {
        if (spine != null && !spine.isDisposed) {
            spine.dispose()
        }
    }

    fun refreshNavGraph() {
        navGraphDebug.updateVisibility()
    }

    val graph: NavGrid
        get() = navGraphDebug.graph

    /**
     * Winter and the other seasons use two different fixed shadow colours.
     */
    fun shadowColor(): Color {
        return if (view.model.season.value == "winter") Color(0.0f, 0.0f, 0.5019608f, 0.13725491f)
        else Color(0.0f, 0.0f, 0.0f, 0.27450982f)
    }

    val villageLandscape: VillageLandscape
        get() = landscape as VillageLandscape

    // The names the scripts of the village read the world by.
    val drinkController = DrinkController(actionQueue)

    fun container(): Container = container

    fun pathfinder(): Pathfinder = pathfinder

    fun actionQueue(): ActionQueue = actionQueue

    /**
     * Throws IllegalStateException when the context has no sound manager.
     */
    fun getSoundManager(): SoundManager = checkNotNull(landscape.context.soundManager)

    /**
     * These JvmName annotations keep each getX function from clashing on the JVM with the getter
     * generated for the property of the same name.
     */
    @JvmName("benchControllerOf")
    fun getBenchController(): BenchController = benchController

    @JvmName("snowmanSpineOf")
    fun getSnowmanSpine(): SpineObject? = snowmanSpine

    @JvmName("actorFactoryOf")
    fun getActorFactory(): ActorFactory = actorFactory

    @JvmName("landscapeOf")
    fun getLandscape(): Landscape = landscape

    /** Screen x of the view's edge on [side]: 1 the left edge, 2 the right one. */
    fun edgeScreenX(side: Int): Float = if (side == 1) 0f else view.getWidth()

    val isDebugMode: Boolean
        get() = Settings.debug

    /**
     * Built on first use from drinkController; the getter's JvmName keeps it apart from
     * getHomeState on the JVM.
     */
    @get:JvmName("homeState_")
    private val homeState by lazy { HomeState(drinkController) }

    /** The yard's state the cat reads (the milk bowl). */
    fun getHomeState(): HomeState = homeState

    @JvmName("grandpaActorOf")
    fun getGrandpaActor(): GrandpaActor = grandpaActor

    @JvmName("grandmaActorOf")
    fun getGrandmaActor(): GrandmaVillageSprite = grandmaActor

    @JvmName("dogActorOf")
    fun getDogActor(): DogActor = dogActor

    @JvmName("catActorOf")
    fun getCatActor(): Cat = catActor

    @JvmName("cowActorOf")
    fun getCowActor(): CowActor = cowActor

    @JvmName("horseActorOf")
    fun getHorseActor(): Horse = horseActor

    @JvmName("treeActorOf")
    fun getTreeActor(): Actor = treeActor

    /**
     * snowmanForced is shared by every WorldModel. It is read by both preload and attach, so it
     * must be set before preload for the snowman spine to load.
     */
    companion object {
        private const val NEIGHBOR_VISIT_MS = 60_000L

        private var snowmanForced = false

        fun setForcedSnowman(value: Boolean) {
            snowmanForced = value
        }
    }
}
