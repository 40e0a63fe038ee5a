/*
 * Drives one Spine actor in the village landscape through a command queue: subclasses override the
 * hook methods and queue animations, moves, waits and callbacks, and the base class runs whatever
 * state is current on every tick. The base lifecycle calls doInit, doStart, doTick, doResume and
 * doFinish, which reach the hooks and also announce "appear" and "disappear" on the world's action
 * queue. Besides the current state, each tick updates a debug trail of positions, copies track
 * time between synced Spine tracks and fires onApproached when a named actor comes within range.
 * Animation names are chosen from the current gait and fall back on names the skeleton really has.
 * Helpers convert positions between world and image space through the scene camera.
 */
package app.landscape.script

import app.event.ActionQueue
import actors.Actor
import actors.SpineAnimationData
import app.animal.task.ActionTask
import app.animal.task.AnimationAction
import app.animal.task.CallbackCommand
import app.animal.task.IdleCommand
import app.animal.task.MoveAction
import app.animal.task.RunScriptTask
import app.animal.task.WaitCommand
import app.behavior.Behavior
import debug.DebugOverlay
import math.Color
import geom.ColorTransform
import geom.Vector2
import hashing.NameHash
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random
import landscape.SceneView
import navigation.NavGrid
import pathfinding.Pathfinder
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.ActorScriptBaseOf
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.Clock
import util.Settings
import scripting.Script
import app.landscape.script.SoundPlayer
import unnamed.ActorPhysics
import village.WorldModel

/**
 * The flags value is only read through hasFlag. The actor's content must be a SpineObject, or
 * construction fails at the spine cast below.
 */
abstract class ActorScript(val id: String, val spineActor: Actor, protected val flags: UInt) : ActorScriptBaseOf<Actor>(spineActor) {
    /**
     * One proximity watch. The actor named actorName is looked up by name hash and cached. dist is
     * the trigger radius. approachCount counts entries into the radius, and isInside keeps a
     * single entry from firing again on later ticks.
     */
    data class ApproachData(
        val actorName: String,
        var cachedActor: Actor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    )

    /**
     * These helpers are created on first use, each bound to this script.
     */
    val stateMachine: CommandQueue by lazy { CommandQueue(this) }
    val soundPlayer: SoundPlayer by lazy { SoundPlayer(this) }
    val swipeTracker: ActorPhysics by lazy { ActorPhysics(this) }
    open val trackManager: SpineAnimator by lazy { SpineAnimator(this) }
    val landscapeView: SceneView = spineActor.landscapeView
    /**
     * worldModel is a getter that goes through landscapeView, so this line, and pathGrid below,
     * must stay after landscapeView is assigned.
     */
    val layer: Container = worldModel.container()

    val spine = actor.content as SpineObject
    private val debugOverlay: DebugOverlay = landscapeView.renderer().debugOverlay()
    open val actorScale = 1f
    protected val rotationSpeed = 1f
    /**
     * The seed adds hashCode to the clock, so scripts created at the same moment still get
     * different sequences.
     */
    protected val random: Random by lazy { Random(Clock.now() + hashCode()) }

    val tags = mutableSetOf<Any>()
    var hideOnExit = true
    var pathGrid: NavGrid = worldModel.graph
        protected set
    /**
     * The JVM names keep the property accessors from clashing with the explicit getDirection and
     * setDirection below. Setting the value also pushes it to the actor.
     */
    @get:JvmName("direction_") @set:JvmName("direction_")
    var direction: Int = 1
        set(value) {
            field = value
            spineActor.direction = value
        }

    /** The scenes read and set [direction] by these. */
    fun getDirection(): Int = direction

    /**
     * Goes through the property setter, so the actor's direction changes too.
     */
    fun setDirection(value: Int) {
        direction = value
    }
    open var speed = 100f
    /**
     * This is true only while playTransition plays without transitions, and during that time
     * getTransitionDuration returns 0.
     */
    protected var skipTransitions = false
    var active = false
    var paused = false
    /**
     * Sum of tick deltas in seconds, advanced only in doTick.
     */
    var elapsedSeconds = 0f
        private set

    var verbose = false
        protected set

    private val blockedGrid =
        pathGrid.withBlockedNodes(listOf(9, 34, 2, 3))

    /**
     * Holds at most 30 sampled world positions, oldest first.
     */
    private val trail = mutableListOf<Vector2>()
    private var timeSinceTrace = 0L
    /**
     * Resolved once, on first access in doTick. It stays null when no trace polyline exists and
     * the trace setting is off.
     */
    private val traceNode: Polyline? by lazy { findTraceNode() }
    val offset = Vector2(0f)
    /**
     * Pairs of track entries. Each tick the second entry's trackTime is set to the first entry's,
     * while the first is current on track 0. The list is emptied by every setState.
     */
    protected val trackSyncs = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    private val approaches = mutableListOf<ApproachData>()
    /**
     * Assigning a behavior starts it at once. The previous behavior is not touched here.
     */
    protected var activeAction: Behavior? = null
        set(value) {
            field = value
            value?.start()
        }

    /**
     * Set by injectAI and cleared only through extractAI.
     */
    var injectedAI: ((Any?) -> Unit)? = null
        private set

    /**
     * Detaches any controller from the actor and resets its time scale to normal speed.
     */
    init {
        spineActor.setController(null)
        spineActor.setTimeScale(1.0f)
    }

    val villageLandscape: VillageLandscape get() = landscapeView.landscape() as VillageLandscape
    val worldModel: WorldModel get() = villageLandscape.life
    val pathfinder: Pathfinder get() = worldModel.pathfinder()
    val actionQueue: ActionQueue get() = worldModel.actionQueue()

    /** The actor this script drives, as other scripts see it. */
    val sceneActor: Actor get() = spineActor

    /** The actor this script drives (the navigation targets' name). */
    val body: Actor get() = spineActor

    /**
     * A new vector on each read: the actor's x and z minus offset.
     */
    val worldPosition: Vector2 get() = Vector2(actor.worldX, actor.worldZ).minus(offset)

    /**
     * Stops the actor before placing it at the node plus the offsets. setPositionToNode places it
     * the same way but leaves motion running.
     */
    protected fun spawnWithOffset(nodeIndex: Int, xOffset: Float = 0f, yOffset: Float = 0f) {
        stopMotion()
        val pos = pathGrid.getNode(nodeIndex).position()
        actor.worldX = pos.coords()[0] + xOffset
        actor.worldZ = pos.coords()[1] + yOffset
    }

    protected fun spawnWithOffset(nodeIndex: Int, offset: Vector2) {
        spawnWithOffset(nodeIndex, offset.coords()[0], offset.coords()[1])
    }

    protected fun teleportTo(x: Float, y: Float) {
        stopMotion()
        actor.worldX = x
        actor.worldZ = y
    }

    /** Called when the queue is empty: the script queues its next steps (initAnimations). */
    open fun perform() = initAnimations()

    // Lifecycle hooks of the scripts: onPrepare at init, onActivate then onStart at start,
    // initAnimations whenever the queue runs dry, onDeactivate at finish.
    protected open fun onPrepare() {}

    protected open fun onActivate() {}

    protected open fun onStart() {}

    protected open fun initAnimations() {}

    protected open fun onDeactivate() {}

    /**
     * The gait also decides the animation names built from gait() in selectAnimationByAngle,
     * getTurnAnimation and getTransitionDuration.
     */
    fun startRunning() {
        spineActor.setGait("run")
        speed = spineActor.runSpeed()
    }

    fun startWalking() {
        spineActor.setGait("walk")
        speed = spineActor.walkSpeed()
    }

    /**
     * Null means there are no transitions, and playTransition then plays next directly.
     */
    protected open fun getTransitionAnimations(cur: String, next: String): Array<String>? = null

    /**
     * The base version runs lambda at once and ignores the other arguments.
     */
    open fun runThen(stepRight: Boolean, nextAnim: String, lambda: Function0<Unit>) {
        lambda()
    }

    open fun getSpeedBonus(): Float = 0f

    protected open fun getAngleByAnimation(anim: String, time: Float = 0f, duration: Float = 1f): Int = 0
    /**
     * Returns 0 when the track has no animation name.
     */
    fun getAngleByTrack(track: SpineTrackEntry): Int =
        track.animationName
            ?.let {
                getAngleByAnimation(
                    it,
                    track.trackTime,
                    track.trackDuration
                )
            }
            ?: 0

    open fun prepare() { }

    protected open fun onDirectionUpdated(fromActor: Boolean) { }

    /**
     * True when any bit of flag is also set in flags. For example, flag 0b110 with flags 0b010
     * gives true.
     */
    protected fun hasFlag(flag: UInt): Boolean = (flag and flags) != 0u

    // Smooth bump that peaks around world point (-1000, 650) and fades to zero outside it.
    fun computeHeightBonus(pos: Vector2): Float {
        // Example: at (-1000, 650) nx and nz are 0 and v is 1, so the result is 1·1·(3−2)·25 = 25.
        // At (-735, 650) nx is 0.5 and v is 0.75, so the result is 0.5625·1.5·25 ≈ 21.1.
        val nx = (pos.coords()[0] + 1000f) / 530f
        val nz = (pos.coords()[1] - 650f) / 125f
        val v = max(1f - nx * nx - nz * nz, 0f)
        return v * v * (3f - 2f * v) * 25f
    }

    /**
     * True only while a MoveAction is current and the actor's gait is "run".
     */
    fun isRunning(): Boolean {
        return stateMachine.currentTaskClass == MoveAction::class && spineActor.gait() == "run"
    }

    open fun onStep(stepIndex: Int) {}

    /**
     * Both prepare hooks run before "appear" is announced. Child scripts return before any state
     * is set and get their idle state in doTick.
     */
    override fun doInit() {
        prepare()
        onPrepare()
        actionQueue.push(ActionQueue.Action("appear", this))
        if (parent() != null) {
            return
        }
        if (!stateMachine.isBusy()) {
            setState(IdleCommand())
        }
    }

    /**
     * Reads the actor's direction before subscribing, so the script starts in step with it.
     */
    override fun doStart() {
        if (Settings.isDebug || Settings.logScripts) {
            p("run script: $id")
        }
        direction = actor.direction
        actor.onDirectionChange.addListener(::onActorDirectionChange)
        onActivate()
        onStart()
    }

    override fun doResume() {
        super.doResume()
        if (!stateMachine.isBusy()) {
            setState(IdleCommand())
        }
    }

    /**
     * Undoes doStart's subscription and clears listeners from every track entry. A behavior is
     * cancelled only if it has not finished. With hideOnExit false, the actor stays visible and no
     * "disappear" is announced.
     */
    override fun doFinish() {
        super.doFinish()
        onDeactivate()
        if (Settings.isDebug || Settings.logScripts) {
            p("finish script: $id")
        }
        spineActor.onDirectionChange.remove(::onActorDirectionChange)
        for (entry in spineActor.trackEntries()) {
            entry?.removeListener()
        }
        val behavior = activeAction
        if (behavior != null && !behavior.isFinished()) {
            activeAction?.cancel()
        }
        approaches.clear()
        traceNode?.dispose()
        if (hideOnExit) {
            actionQueue.push(ActionQueue.Action("disappear", this))
            actor.isVisible = false
        }
    }

    /**
     * The queued commands are dropped after the base disposal.
     */
    override fun dispose() {
        super.dispose()
        stateMachine.clear()
    }

    /**
     * Example: a 16 ms tick becomes 0.016 s for elapsedSeconds and the state's tick.
     */
    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        spineActor.update()
        val deltaSeconds = deltaMs / 1000f
        elapsedSeconds += deltaSeconds
        // A child script (or one whose queue was filled before it started) has no state yet: the
        // idle state takes it up and starts what is queued.
        if (!stateMachine.hasCurrent) setState(IdleCommand())
        val state = stateMachine.current()
        state.tick(deltaSeconds)

        // Debug trail of recent positions, refreshed every 200 ms
        timeSinceTrace += deltaMs
        traceNode?.let { node ->
            if (timeSinceTrace >= 200L) {
                // Appending then trimming keeps the 30 newest samples, one every 200 ms or more.
                trail.add(worldPosition)
                if (trail.size > 30) {
                    trail.removeFirst()
                }
                timeSinceTrace = 0L
                node.setPoints(
                    trail.map { point ->
                        val projector = villageLandscape.projector
                        Vector2(
                            projector.projectX(point.coords()[0], point.coords()[1]),
                            projector.projectY(0f, point.coords()[1])
                        )
                    }.toTypedArray()
                )
                node.setColors(
                    Array(trail.size) { i ->
                        val alpha = sqrt(i.toFloat() / trail.size)
                        Color(1f, 0.5f, 0f, alpha)
                    }
                )
            }
        }

        // Only the entry current on track 0 drives the synced pairs.
        val currentTrack = spine.state.getCurrent(0)
        if (currentTrack != null) {
            trackSyncs.forEach { sync ->
                if (sync.first == currentTrack) {
                    sync.second.trackTime = sync.first.trackTime
                }
            }
        }

        updateApproaches()
    }

    private fun onActorDirectionChange() {
        direction = actor.direction
        onDirectionUpdated(true)
    }

    /**
     * Distances are compared squared, without a root. Example: with dist 100, an offset of (60,
     * 80) gives 3600 + 6400 = 10000 ≤ 10000, so the target is inside. onApproached runs before
     * approachCount grows, so the first call sees 0. While the target is missing or its skeleton
     * is not loaded, isInside keeps its value.
     */
    private fun updateApproaches() {
        approaches.forEach { approach ->
            if (approach.cachedActor == null) {
                // The lookup is retried on every tick until a matching child is found.
                approach.cachedActor =
                    layer.children
                        .firstOrNull { it.nameHash == NameHash.of(approach.actorName) } as? Actor
            }

            val targetActor = approach.cachedActor
            if (targetActor != null && targetActor.skeleton().isLoaded()) {
                val distanceVector = Vector2(
                    targetActor.worldX,
                    targetActor.worldZ
                ).minus(worldPosition)

                if (distanceVector.coords()[0] * distanceVector.coords()[0] +
                    distanceVector.coords()[1] * distanceVector.coords()[1] <= approach.dist * approach.dist
                ) {
                    if (!approach.isInside) {
                        approach.isInside = true
                        onApproached(approach)
                        approach.approachCount++
                    }
                } else {
                    approach.isInside = false
                }
            }
        }
    }

    protected open fun onApproached(data: ApproachData) {
    }

    /**
     * The script runs when the queue reaches it, and the callback goes with it.
     */
    fun startBehavior(script: Script, callback: ((Any?) -> Unit)? = null) {
        stateMachine.add(RunScriptTask(script, callback))
    }

    /**
     * The state is attached before it becomes current. trackSyncs is cleared before start, so
     * syncs that start registers survive.
     */
    open fun setState(v: ActionTask) {
        v.attach(this)
        if (Settings.isDebug && (verbose || spineActor.isDebug())) {
            p("===${actor.name}.setState \"${v.describe()}\"")
        }
        stateMachine.setCurrent(v)
        trackSyncs.clear()
        v.start()
    }

    protected fun moveTo(worldPos: Vector2) {
        teleportTo(worldPos.coords()[0], worldPos.coords()[1])
    }

    fun enqueueCommand(cmd: ActionTask) {
        stateMachine.add(cmd)
    }

    fun enqueueCallback(callback: (Any?) -> Unit) {
        stateMachine.add(CallbackCommand(callback))
    }

    fun enqueueWait(durationMs: Long) {
        stateMachine.add(WaitCommand(durationMs.toInt()))
    }

    protected fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    /**
     * Difference of the two projections, destination minus source.
     */
    fun imageSpaceDelta(srcWS: Vector2, dstWS: Vector2): Vector2 {
        return worldToImage(dstWS).minus(worldToImage(srcWS))
    }

    /**
     * A depth below 1e-6 is logged and raised to 1e-6 through coords(). The point is then
     * projected with a height of 0.
     */
    fun worldToImage(posWS: Vector2): Vector2 {
        if (posWS.coords()[1] < 1.0E-6f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.coords()[1]}. worldZ=${actor.worldZ}")
            posWS.coords()[1] = 1.0E-6f
        }
        return landscapeView.camera().project(ColorTransform(posWS.coords()[0], 0f, posWS.coords()[1]))
    }

    /**
     * The three values are read as x, y and depth, and index 2 gets the same clamp as above.
     */
    fun worldToImage(posWS: ColorTransform): Vector2 {
        if (posWS.values()[2] < 1.0E-6f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.values()[2]}. worldZ=${actor.worldZ}")
            posWS.values()[2] = 1.0E-6f
        }
        return landscapeView.camera().project(posWS)
    }

    /**
     * Queued, so it plays only after the commands ahead of it.
     */
    fun playAnimation(name: String, loop: Boolean = false, hold: Boolean = false) {
        stateMachine.add(AnimationAction(name, loop, hold))
    }

    // Same as playAnimation, but without mixing into the new animation
    fun playAnimationNow(name: String, loop: Boolean = false, hold: Boolean = false) {
        stateMachine.add(AnimationAction(name, loop, hold).also { it.setMixDuration(0f) })
    }

    /**
     * Depth comes from the image y alone, and x and y are then unprojected at that depth.
     */
    fun imageToWorld(posIS: Vector2): ColorTransform {
        val worldZ = landscapeView.camera().depthForImageY(posIS.coords()[1])
        return imageToWorldAt(posIS, worldZ)
    }

    fun imageToWorldAt(posIS: Vector2, worldZ: Float): ColorTransform {
        return ColorTransform(
            landscapeView.camera().unprojectX(posIS.coords()[0], worldZ),
            landscapeView.camera().unprojectY(posIS.coords()[1], worldZ),
            worldZ
        )
    }

    fun setPositionToNode(nodeIndex: Int, xOffset: Float = 0f, yOffset: Float = 0f) {
        val pos = pathGrid.getNode(nodeIndex).position()
        actor.worldX = pos.coords()[0] + xOffset
        actor.worldZ = pos.coords()[1] + yOffset
    }

    fun injectAI(func: (Any?) -> Unit) {
        if (Settings.isDebug && (verbose || spineActor.isDebug())) {
            p("=== ${actor.name}: injectAI")
        }
        injectedAI = func
    }

    /**
     * Clears the AI only if func equals the injected one, compared with ==, and returns whether it
     * did.
     */
    fun releaseAI(func: (Any?) -> Unit): Boolean {
        return if (injectedAI == func) {
            extractAI()
            true
        } else {
            false
        }
    }

    /**
     * onAIExtracted runs while injectedAI is still set, so overrides can still read it.
     */
    fun extractAI() {
        if (Settings.isDebug && (verbose || spineActor.isDebug())) {
            p("=== ${actor.name}: extractAI")
        }
        onAIExtracted()
        injectedAI = null
    }

    /**
     * stand and rotation/0 appear in both gaits' sets, so the union holds 18 names.
     */
    protected open fun getMoveAnimationNames(): Set<String> =
        getAnimationNames("walk") + getAnimationNames("run")

    private fun getAnimationNames(trackName: String): Set<String> {
        return setOf(
            "$trackName/turn", "$trackName/start", "$trackName/stop",
            "$trackName/end", "$trackName/finish", "$trackName/stay",
            "stand", "$trackName/default", "$trackName/0", "rotation/0"
        )
    }

    /**
     * Example: cur "walk/stop" and next "run/start" are both move names, so the result is
     * "<current gait>/turn". The gait comes from the actor, not from cur.
     */
    open fun getTurnAnimation(cur: String, next: String): Array<String>? {
        return if (getMoveAnimationNames().contains(cur) &&
            getMoveAnimationNames().contains(next)) {
            arrayOf("${spineActor.gait()}/turn")
        } else {
            null
        }
    }

    protected open fun onAIExtracted() { }

    /**
     * Always asks for transitions, unlike a direct playTransition call.
     */
    open fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        mixDuration: Float = Float.NaN,
        onFinish: (Boolean) -> Unit = {}
    ): SpineTrackEntry {
        return playTransition(cur, next, loop, true, mixDuration, onFinish)
    }

    // Queues the transition animations between cur and next (if any and enabled), then next itself.
    protected fun playTransition(
        cur: String,
        next: String,
        loop: Boolean,
        useTransitions: Boolean,
        mixDuration: Float,
        onFinish: (Boolean) -> Unit
    ): SpineTrackEntry {
        // Example: transitions ["a", "b"] with mix NaN. "a" plays at once with mix NaN, "b" is
        // queued with 0.04, and next is queued with 0.04. The skeleton is checked only for the
        // first transition name.
        var mix = mixDuration
        val transitions = getTransitionAnimations(cur, next)
        // The listener on the current track-0 entry is removed, so it does not fire for the
        // animations started here.
        val entry = spineActor.trackEntries()[0]
        entry?.removeListener()
        val result: SpineTrackEntry
        if (useTransitions && transitions != null && spine.state.hasAnimation(transitions[0])) {
            var queued = false
            for (transition in transitions) {
                trackManager.play(0, SpineAnimationData(transition, false, queued, false, 0f, mix))
                mix = 0.04f
                queued = true
            }
            result = trackManager.play(0, SpineAnimationData(next, loop, queued, false, 0f, mix))
            onFinish(true)
        } else {
            if (transitions != null) {
                onFinish(!useTransitions)
            }
            // getTransitionDuration reads this flag during the play call, so it must be reset
            // right after.
            skipTransitions = !useTransitions
            result = trackManager.play(0, SpineAnimationData(next, loop, false, false, 0f, mix))
            skipTransitions = false
        }
        return result
    }

    /**
     * This actor's name is used as the atlas name. requireNotNull throws IllegalArgumentException
     * when the name is null.
     */
    protected fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (Actor) -> Unit = {}
    ): Actor {
        val name = requireNotNull(actor.name)
        return loadSkeletonFromAtlas(name, skeletonName, defAnimation, scale, onLoaded)
    }

    protected fun loadSkeletonFromAtlas(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (Actor) -> Unit
    ): Actor {
        // The skeleton is returned before it loads and stays hidden. It joins the world container
        // only from the load callback, and only if the world is not disposed by then.
        val skeleton = Actor(landscapeView)
        skeleton.isVisible = false
        skeleton.name = skeletonName
        val ownerName = checkNotNull(actor.name)
        skeleton.setOwnerName(ownerName)
        skeleton.setAtlasName(atlasName)
        skeleton.setSkeletonFiles(arrayOf("$skeletonName.skel"))
        skeleton.setDefaultAnimation(defAnimation)
        skeleton.setScale(scale)
        skeleton.setOnLoaded { _ ->
            if (!worldModel.isDisposed) {
                onLoaded(skeleton)
                worldModel.container().addChild(skeleton)
            }
        }
        return skeleton
    }

    /**
     * Example: angle 30 with flag false and gait "run" gives "run/from_45". Angles below 20 pick
     * no turn animation, and 60 or more pick the 90 variant. A missing name falls back to
     * "<gait>/0", then "<gait>/<gait>", then "<gait>/default", and finally "walk/0", which is
     * logged if the skeleton lacks it.
     */
    open fun selectAnimationByAngle(angle: Float, flag: Boolean): String {
        var animationName: String? = null
        if (flag) {
            if (!(angle < 20.0f)) {
                animationName = if (angle < 60.0f) {
                    "${spineActor.gait()}/45"
                } else {
                    "${spineActor.gait()}/90"
                }
            }
        } else if (!(angle < 20.0f)) {
            animationName = if (angle < 60.0f) {
                "${spineActor.gait()}/from_45"
            } else {
                "${spineActor.gait()}/from_90"
            }
        }

        var chosenAnimation = animationName
        if (chosenAnimation == null || !spine.state.hasAnimation(chosenAnimation)) {
            chosenAnimation = if (spine.state.hasAnimation("${spineActor.gait()}/0")) {
                "${spineActor.gait()}/0"
            } else if (spine.state.hasAnimation("${spineActor.gait()}/${spineActor.gait()}")) {
                "${spineActor.gait()}/${spineActor.gait()}"
            } else if (spine.state.hasAnimation("${spineActor.gait()}/default")) {
                "${spineActor.gait()}/default"
            } else {
                "walk/0"
            }
        }

        if (!spine.state.hasAnimation(chosenAnimation)) {
            severe("=== ${actor.name}: can't find \"$chosenAnimation\". Animation can look weird")
        }
        return chosenAnimation
    }

    /**
     * The actor's animation speed applies only to walk animations on track 0. Rotation animations
     * use rotationSpeed, and everything else plays at 1.
     */
    open fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        return if (name.startsWith("walk/") && trackIndex == 0) {
            spineActor.animationSpeed()
        } else if (name.startsWith("rotation/")) {
            rotationSpeed
        } else {
            1.0f
        }
    }

    fun stopMotion() {
        spineActor.stop()
    }

    /**
     * Mixing is off after an empty name, after a flip animation of the current gait, and between
     * two rotation animations. All other changes mix over 0.25 s.
     */
    open fun getTransitionDuration(cur: String, next: String): Float {
        if (skipTransitions) {
            return 0.0f
        }
        return if (cur == "") {
            0.0f
        } else if (cur.startsWith("${spineActor.gait()}/") && cur.contains("_flip_")) {
            0.0f
        } else if (cur.startsWith("rotation/") && next.startsWith("rotation/")) {
            0.0f
        } else {
            0.25f
        }
    }

    /**
     * Gives a time, not a speed: the distance to the last of the root script's consecutive queued
     * moves, divided by worldScale·actorScale·velocity. Example: distance 300, both scales 1 and
     * velocity 150 give 2. Without a current MoveAction the result is 0.
     */
    fun getApproachSpeed(): Float {
        val rootScript = findRootScript()
        val moveState = rootScript.stateMachine.current() as? MoveAction ?: return 0f

        var finalMoveState = moveState
        val otherStates = rootScript.stateMachine.commands
        for (nextState in otherStates) {
            // Only the unbroken run of MoveActions at the head of the queue counts, so a wait
            // between moves ends the scan.
            val nextMoveState = nextState as? MoveAction ?: break
            finalMoveState = nextMoveState
        }

        val distanceVector = finalMoveState.resolve(this).minus(worldPosition)
        val distance = sqrt((distanceVector.coords()[0] * distanceVector.coords()[0] + distanceVector.coords()[1] * distanceVector.coords()[1]).toDouble()).toFloat()

        // Speed uses the x and z components of the tracker's velocity. When it is zero, half of
        // maxSpeed is used instead, raised by 1.35 in inertia mode.
        var velocity = swipeTracker.getVelocity().let { Vector2(it[0], it[2]).length() }
        if (abs(velocity - 0.0f) < 1.0E-6f) {
            velocity = spineActor.maxSpeed() * 0.5f
            if (swipeTracker.inertiaMode() == Actor.InertiaMode.INERTIA) {
                velocity *= 1.35f
            }
        }

        return if (abs(velocity - 0.0f) < 1.0E-6f) {
            0.0f
        } else {
            distance / (spineActor.worldScale() * actorScale * velocity)
        }
    }

    /**
     * Climbs parents until one has none, and every parent must be an ActorScript or the cast
     * throws.
     */
    private fun findRootScript(): ActorScript {
        var result = this
        while (result.parent() != null) {
            result = result.parent() as ActorScript
        }
        return result
    }

    /**
     * Reuses a polyline named "<actor name>_trace" from the layer if one exists.
     */
    private fun findTraceNode(): Polyline? {
        val nodeName = "${actor.name}_trace"
        val nodeHash = NameHash.of(nodeName)
        return layer.children
            .firstOrNull { it.nameHash == nodeHash } as? Polyline
            // With the "show_actor_trace" flag set, the trail is drawn on a polyline of its own.
            ?: if (villageLandscape.isShowActorTrace) Polyline().also { it.name = nodeName; layer.addChild(it) } else null
    }

    /**
     * A blocking action of the given type, owned by this script.
     */
    inner class ActionState(type: String) : ActionQueue.Action(type, this@ActorScript, isBlocking = true)
}
