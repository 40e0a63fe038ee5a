package actors

import geom.Vector2
import landscape.Landscape
import landscape.SceneView
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scripting.DelayScript
import scripting.Script

/**
 * The skeletal character actor: a spine actor with world position and facing (from the engine),
 * loading from an atlas and skeleton files, a gait ("walk" or "run") with walk and run speeds,
 * per-track bookkeeping of the animations the scripts play, a speed provider for transition
 * clips, inertia and rotation modes, slot attachments and the script it runs.
 */
open class Actor(view: SceneView, body: DisplayObject = SpineObject(view.renderer())) : SpineActor(view, body) {
    enum class InertiaMode { INERTIA, NO_INERTIA }

    enum class RotationMode { BY_DIRECTION, BY_ANIMATION }

    val landscapeView: SceneView = view

    // Loading
    private var ownerName: String? = null
    private var assetDir: String? = null
    private var atlasName: String? = null
    private var skeletonFiles: Array<String> = emptyArray()
    private var defaultAnimation: String? = null
    private var onLoadedCallback: ((Any?) -> Unit)? = null
    private val readyBlocks = ArrayList<(Actor) -> Unit>()
    var isLoaded = false
        private set
    var skin: String? = null
    private var skinScheme: String? = null
    private var skinSchemes: Array<String> = emptyArray()
    private var suspended = false

    // Gait and speeds
    private var gaitName = "walk"
    /**
     * Explicit JVM names for the accessors, because the property's own getWalkSpeed/setWalkSpeed
     * would clash with the explicit getWalkSpeed() and setWalkSpeed() below.
     */
    @get:JvmName("walkSpeed_") @set:JvmName("walkSpeed_")
    var walkSpeed = 50f
    /**
     * Renamed for the same reason: the explicit getRunSpeed() and setRunSpeed() below.
     */
    @get:JvmName("runSpeed_") @set:JvmName("runSpeed_")
    var runSpeed = 150f
    private var slowWalkSpeed = 20f
    private var minWalkSpeed = 10f
    /** Multiplies the actor's swipe motion when above 1 (a scene's hurry); [stop] sets it back to 1. */
    @get:JvmName("speed_") @set:JvmName("speed_")
    var speed = 1f
    /** The base move speed [setSpeed] gives; NaN: the walk speed. */
    private var baseSpeedValue = Float.NaN
    /**
     * Renamed so the getter and setter do not clash with getSpeedFactor() and setSpeedFactor().
     */
    @get:JvmName("speedFactor_") @set:JvmName("speedFactor_")
    var speedFactor = 1f
    @get:JvmName("speedScale_") @set:JvmName("speedScale_")
    var speedScale = 1f
    /** Scale of the walk clips' play speed. */
    var walkSpeedScale = 1f
        private set
    private var turnSpeed = 1f
    private var turnScale = 1f
    private var swipeScale = 1f
    private var acceleration = 0f
    private var timeScale = 1f
    private var walkDirection = 1
    /** Returns the speed during a clip at a fraction of its length, or NaN to leave it to [getTransitionSpeed]. */
    private var speedProvider: ((String, Float) -> Float)? = null
    private var controller: Any? = null
    var rotationMode = RotationMode.BY_DIRECTION
        private set

    // Size and depth
    private var actorWidth = 0f
    private var actorHeight = 0f
    private var actorDepth = 0f
    /** The depth used for drawing order; NaN: the world z. */
    @get:JvmName("pseudoZ_") @set:JvmName("pseudoZ_")
    var pseudoZ = Float.NaN

    // Tracks: the name and entry each track was last given by a script ("" when stopped).
    @get:JvmName("trackEntries_")
    var trackEntries: Array<SpineTrackEntry?> = arrayOfNulls(5)
        private set
    /**
     * Renamed because getTrackAnimationNames() below would clash with the property getter.
     */
    @get:JvmName("trackAnimationNames_")
    var trackAnimationNames: Array<String> = Array(5) { "" }
        private set

    private var logging = false

    private var interactive = true

    /** Taps and partners' requests reach the actor only while this is on (grandma turns it off as she goes in). */
    open fun isInteractive(): Boolean = interactive

    fun setInteractive(value: Boolean) {
        interactive = value
    }
    private val attachedItems = HashMap<String, AttachedItem>()

    /**
     * Renamed because getScript() below would clash with the property getter.
     */
    @get:JvmName("script_")
    var script: Script? = null
        private set

    val context
        get() = landscapeView.context

    // Loading

    fun setOwnerName(name: String) {
        ownerName = name
    }

    fun setSkeletonFolder(dir: String) {
        assetDir = dir
    }

    fun setAtlasName(name: String) {
        atlasName = name
    }

    fun setSkeletonFiles(files: Array<String>) {
        skeletonFiles = files
    }

    fun setDefaultAnimation(name: String) {
        defaultAnimation = name
    }

    fun setSkinScheme(scheme: String) {
        skinScheme = scheme
    }

    fun setSkinSchemes(schemes: Array<String>) {
        skinSchemes = schemes
    }

    fun getSkinSchemes(): Array<String> = skinSchemes

    /** Loads the skeleton (the atlas and files load at once here) and calls [callback] when it is in place. */
    fun load(callback: (Any?) -> Unit) {
        onLoadedCallback = callback
        finishLoading()
    }

    fun setOnLoaded(callback: (Any?) -> Unit) = load(callback)

    /**
     * Runs from load() and from doStageAdded() when not yet loaded, and does nothing after
     * dispose.
     */
    private fun finishLoading() {
        if (isDisposed) return
        prepareSkeleton()
        // The default clip goes on track 0 only if no script has named a clip there, so it never
        // replaces a script's clip.
        defaultAnimation?.let { if (trackAnimationNames[0] == "") playTrack(0, it, true) }
        // Set before the callbacks so a whenReady inside them runs at once instead of queueing.
        isLoaded = true
        onLoadedCallback?.let {
            // Cleared before the call, so the callback runs once even if it loads again.
            onLoadedCallback = null
            it(this)
        }
        // A copy is iterated because a block may dispose the actor, and dispose clears the list.
        val blocks = readyBlocks.toList()
        readyBlocks.clear()
        for (block in blocks) block(this)
    }

    /** Sets the skeleton file and skin on the spine object. */
    protected open fun prepareSkeleton() {
        // Picks the first non-empty skeleton file, else the first non-empty skin scheme, else
        // "<skinScheme or name>.skel". With both arrays empty and skinScheme "grandpa", this gives
        // "grandpa.skel".
        val file = skeletonFiles.firstOrNull { it.isNotEmpty() } ?: skinSchemes.firstOrNull { it.isNotEmpty() }
        spineObject.setSkeleton(file ?: "${skinScheme ?: name}.skel")
        applySkeleton()
    }

    fun applySkeleton() {
        skin?.let { spineObject.skeleton.setSkin(it) }
        // The setup pose is reapplied after the skin so the new skin's attachments take effect.
        spineObject.skeleton.setToSetupPose()
    }

    /** The skeleton, with its loaded state. */
    fun skeleton(): SpineObject = spineObject

    /** Runs [block] once the skeleton is loaded (at once when it is); never after dispose. */
    fun whenReady(block: (Actor) -> Unit) {
        if (isDisposed) return
        if (isLoaded) block(this) else readyBlocks.add(block)
    }

    fun withActor(block: (Actor) -> Unit) = whenReady(block)

    /**
     * Runs [block] once the actor is idle: loaded, and running no script but its idle wait (a
     * delay); while it plays a scene, [block] waits for the scene's end.
     */
    open fun whenIdle(block: (Actor) -> Unit) {
        whenReady {
            val s = script
            // After the scene ends this checks again, because another scene may have started
            // before the block gets to run.
            if (s == null || s is DelayScript) block(this) else s.onFinishSignal.addOnce { _: Any? -> whenIdle(block) }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Covers an actor staged without load() ever being called.
        if (!isLoaded) finishLoading()
    }

    // Suspension: a suspended actor's skeleton does not animate.

    fun isSuspended(): Boolean = suspended

    fun applySuspended() {
        spineObject.setPlaying(!suspended)
    }

    fun setAnimated(animated: Boolean) {
        suspended = !animated
        applySuspended()
    }

    // Gait and speeds

    fun setGait(name: String) {
        gaitName = name
    }

    fun gait(): String = gaitName

    /** The gait, which is also the prefix of the move clips ("walk/default", "run/end"). */
    val mode: String
        get() = gaitName

    fun mode(): String = gaitName

    fun getWalkAnimationPrefix(): String = gaitName

    fun getAnimationPrefix(): String = gaitName

    /** The actor plays in a staged shot; the dog then shows its pivot. */
    var isStaging = false

    fun getWalkFolder(): String = gaitName

    /** Turning plays rotation clips only when the rotation follows the animation. */
    fun canRotate(): Boolean = rotationMode == RotationMode.BY_ANIMATION

    fun setWalkSpeed(value: Float) {
        walkSpeed = value
    }

    fun getWalkSpeed(): Float = walkSpeed

    /**
     * Scaled by speedScale. getWalkSpeed() returns the unscaled value.
     */
    fun walkSpeed(): Float = walkSpeed * speedScale

    fun setRunSpeed(value: Float) {
        runSpeed = value
    }

    fun getRunSpeed(): Float = runSpeed

    fun runSpeed(): Float = runSpeed * speedScale

    fun setSlowWalkSpeed(value: Float) {
        slowWalkSpeed = value
    }

    fun setMinWalkSpeed(value: Float) {
        minWalkSpeed = value
    }

    fun setSpeed(value: Float) {
        baseSpeedValue = value
    }

    fun setSpeedFactor(value: Float) {
        speedFactor = value
    }

    fun getSpeedFactor(): Float = speedFactor

    fun setSpeedScale(value: Float) {
        speedScale = value
    }

    fun getSpeedScale(): Float = speedScale

    fun setWalkScale(value: Float) {
        walkSpeedScale = value
    }

    fun setTurnSpeed(value: Float) {
        turnSpeed = value
    }

    fun setTurnScale(value: Float) {
        turnScale = value
    }

    fun setSwipeScale(value: Float) {
        swipeScale = value
    }

    fun setAcceleration(value: Float) {
        acceleration = value
    }

    fun setWalkDirection(direction: Int) {
        walkDirection = direction
    }

    /** The speed of the current gait. */
    val currentWalkSpeed: Float
        get() = if (gaitName == "run") runSpeed else walkSpeed

    val baseSpeed: Float
        get() = if (baseSpeedValue.isNaN()) walkSpeed else baseSpeedValue

    @get:JvmName("defaultSpeed_")
    val defaultSpeed: Float
        get() = baseSpeed * speedFactor

    fun getDefaultSpeed(): Float = defaultSpeed

    val minSpeed: Float
        get() = minWalkSpeed * speedFactor

    @get:JvmName("maxSpeed_")
    val maxSpeed: Float
        get() = maxOf(walkSpeed, runSpeed) * speedFactor

    fun maxSpeed(): Float = maxSpeed

    /** The speed a walk ends at. */
    val endSpeed: Float
        get() = slowWalkSpeed * speedFactor

    fun stop() {
        speed = 1f
    }

    fun setTimeScale(value: Float) {
        timeScale = value
    }

    /** The play speed of the walk clips, so the feet keep pace with the ground. */
    fun animationSpeed(): Float = timeScale * walkSpeedScale * speedScale

    fun worldScale(): Float = scale

    /** How large the actor shows on screen: its scale shrunk by depth, times the view's scale. */
    fun getScreenScale(): Float = scale * landscapeView.camera().depthFactor(worldZ) * landscapeView.scale

    fun setController(value: Any?) {
        // A new controller brings its own speeds: the previous one's provider is dropped.
        if (value !== controller) speedProvider = null
        controller = value
    }

    fun setSpeedProvider(provider: ((String, Float) -> Float)?) {
        speedProvider = provider
    }

    fun setRotationMode(mode: RotationMode) {
        rotationMode = mode
    }

    fun setRotationMode(mode: SpineActor.RotationMode) {
        // The engine's mode must have a constant of the same name here. Enum.valueOf throws for
        // any other name.
        rotationMode = RotationMode.valueOf(mode.name)
    }

    /** The length of clip [animName] in seconds. */
    open fun getAnimDuration(animName: String): Float = spineObject.state.getAnimationDuration(animName)

    /**
     * The move speed during clip [name] at [fraction] of its length: the speed provider's answer,
     * else the speed of the clip's gait.
     */
    open fun getTransitionSpeed(name: String, fraction: Float): Float {
        // A missing provider and a NaN answer both fall through to the gait default. Any clip not
        // starting with "run/" gets the walk speed.
        val provided = speedProvider?.invoke(name, fraction) ?: Float.NaN
        if (!provided.isNaN()) return provided
        return if (name.startsWith("run/")) runSpeed else walkSpeed
    }

    /** The time a clip needs to cover [distance] at [speed]; with no speed, the clip's own length. */
    fun estimateDuration(animName: String, speed: Float, distance: Float): Float =
        if (speed < 1.0E-6f) getAnimDuration(animName) else distance / speed

    /** The distance covered while clip [name] plays once: its speed averaged over ten steps, times its length. */
    open fun getAnimationDistance(name: String): Float = getAnimationLength(name)

    /** The distance covered while clip [name] plays (the animals override it for their stop clips). */
    open fun getAnimationLength(name: String): Float {
        val steps = 10
        var sum = 0f
        // Samples at the step midpoints 0.05, 0.15 … 0.95. A constant 50 over a 2 s clip at
        // speedScale 1 gives 100.
        for (i in 0 until steps) sum += getTransitionSpeed(name, (i + 0.5f) / steps)
        return sum / steps * getAnimDuration(name) * speedScale
    }

    // Position

    val worldPositionXZ: Vector2
        get() = Vector2(worldX, worldZ)

    fun setWorldPositionXZ(p: Vector2) {
        worldX = p[0]
        worldZ = p[1]
    }

    /** The depth used for drawing order; the world z unless set. */
    fun getPseudoZ(): Float = if (pseudoZ.isNaN()) worldZ + drawLayer else pseudoZ

    /** Depth-sort layer: an actor on layer n sorts n units behind others at its depth. */
    private var drawLayer = 0

    fun setLayer(layer: Int) {
        drawLayer = layer
    }

    fun setPseudoZ(z: Float) {
        pseudoZ = z
    }

    @get:JvmName("screenX_") @set:JvmName("screenX_")
    var screenX: Float
        get() = x
        set(value) {
            // The getter reads the screen x, but the setter moves the world x, unprojected at the
            // current depth.
            worldX = landscapeView.camera().unprojectX(value, worldZ)
        }

    fun getScreenX(): Float = screenX

    fun setScreenX(value: Float) {
        screenX = value
    }

    val screenWidth: Float
        get() = landscapeView.getWidth()

    fun getLandscape(): Landscape = landscapeView.landscape()

    /** The depth in metres (world units are centimetres). */
    fun getDistanceMeters(): Float = worldZ / 100f

    @get:JvmName("distanceMeters_")
    val distanceMeters: Float
        get() = getDistanceMeters()

    fun setActorWidth(value: Float) {
        actorWidth = value
    }

    fun setActorHeight(value: Float) {
        actorHeight = value
    }

    fun setActorDepth(value: Float) {
        actorDepth = value
    }

    /** The world x just outside the view on [side] (1 left, 2 right) at depth [z]. */
    fun getCenterXOffViewport(side: Int, z: Float = worldZ): Float {
        // Half the scaled width, so the actor stands just out of sight. Any side other than 1
        // counts as right.
        val margin = actorWidth * scale / 2f
        val screenX = if (side == 1) -margin else landscapeView.getWidth() + margin
        return landscapeView.camera().unprojectX(screenX, z)
    }

    // Tracks

    fun setTrackCount(count: Int) {
        // Tracks below the new count keep their entry and name. New tracks start as null and "".
        trackEntries = Array(count) { trackEntries.getOrNull(it) }
        trackAnimationNames = Array(count) { trackAnimationNames.getOrNull(it) ?: "" }
    }

    /** Tracks besides track 0. */
    fun setExtraTrackCount(count: Int) = setTrackCount(count + 1)

    fun trackEntries(): Array<SpineTrackEntry?> = trackEntries

    fun getTrackEntries(): Array<SpineTrackEntry?> = trackEntries

    fun getTrackAnimationNames(): Array<String> = trackAnimationNames

    private fun playTrack(track: Int, name: String, loop: Boolean) {
        // [track] must be below the track count (5 unless changed), or the array access throws.
        trackEntries[track] = spineObject.setAnimation(track, name, loop)
        trackAnimationNames[track] = name
    }

    fun stopAllTracks() {
        for (i in trackAnimationNames.indices) {
            // Only named tracks are emptied, with no mix. Every name is reset to "".
            if (trackAnimationNames[i] != "") spineObject.state.setEmptyAnimation(i, 0f)
            trackAnimationNames[i] = ""
        }
    }

    /** A script played [data] on [trackIndex]; [prev] is the entry the track had before. */
    open fun onTrackChanged(trackIndex: Int, data: SpineAnimationData, prev: SpineTrackEntry?) {
        onAnimationEvent(trackIndex, data, prev)
    }

    protected open fun onAnimationEvent(trackIndex: Int, data: SpineAnimationData, entry: SpineTrackEntry?) {
    }

    /**
     * Marks a track the animation state has emptied (its clip mixed out to nothing) as stopped. The
     * spine object advances itself on the stage's ticker, so it is not advanced here.
     */
    open fun update() {
        for (i in trackAnimationNames.indices) {
            // Only the name is reset here. The track's entry stays as it was.
            if (trackAnimationNames[i] != "" && spineObject.state.getCurrent(i) == null) trackAnimationNames[i] = ""
        }
    }

    // Attachments

    /** An item shown on a slot, by its name, with the placement it was attached with. */
    class AttachedItem(
        var slot: String, var bone: String, val x: Float, val y: Float, val angle: Float,
        val startX: Float, val startY: Float, val offsetX: Float, val offsetY: Float,
        val duration: Float, val follow: Boolean, val spineObject: SpineObject?,
    )

    fun getAttachedItems(): MutableMap<String, AttachedItem> = attachedItems

    /** Shows [item]'s skeleton on [slot], following [bone]. */
    fun attachActorToSlot(
        slot: String, bone: String, x: Float, y: Float, angle: Float, startX: Float, startY: Float,
        offsetX: Float, offsetY: Float, duration: Float, follow: Boolean, item: Actor,
    ) {
        spineObject.attachSkeletonToSlot(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, duration, follow, item.spineObject)
        // Keyed by the item's name, or by the slot when it has none. A second item under the same
        // key replaces the record.
        attachedItems[item.name ?: slot] = AttachedItem(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, duration, follow, item.spineObject)
    }

    /** Shows a new skeleton [skeletonName] on [slot], following [bone]. */
    fun attachSkeletonToSlot(
        slot: String, bone: String, x: Float, y: Float, angle: Float, startX: Float, startY: Float,
        offsetX: Float, offsetY: Float, duration: Float, follow: Boolean, skeletonName: String,
    ) {
        val child = SpineObject(landscapeView.renderer())
        child.setSkeleton("$skeletonName.skel")
        spineObject.attachSkeletonToSlot(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, duration, follow, child)
        attachedItems[skeletonName] = AttachedItem(slot, bone, x, y, angle, startX, startY, offsetX, offsetY, duration, follow, child)
    }

    fun detachSkeleton(owner: String, slot: String) {
        spineObject.removeSkeletonFromSlot(slot)
        // Forgets every record on this slot, whatever its owner.
        attachedItems.values.removeAll { it.slot == slot }
    }

    /** Shows the image [path] on [slot] as attachment [name]. */
    fun addAttachment(
        slot: String, path: String, x: Float, y: Float, angle: Float, scaleX: Float, scaleY: Float,
        offsetX: Float, offsetY: Float, duration: Float, follow: Boolean, name: String,
    ) {
        spineObject.setAttachment(slot, name)
        // The record stores the slot as its bone, and scaleX/scaleY in startX/startY.
        attachedItems[name] = AttachedItem(slot, slot, x, y, angle, scaleX, scaleY, offsetX, offsetY, duration, follow, null)
    }

    fun removeAttachment(slot: String, name: String) {
        spineObject.setAttachment(slot, null)
        attachedItems.remove(name)
    }

    // Logging

    fun isDebug(): Boolean = logging

    // Script

    fun getScript(): Script? = script

    /**
     * Runs [s] as the actor's script; the one running before is cancelled first, while it is still
     * the actor's script (its finish reads the actor's script).
     */
    fun runScript(s: Script) {
        // Cancelled before being replaced, so its finish still sees itself as the actor's script.
        script?.cancel()
        script = s
        // The listener only clears the field while this script is still current, so an older
        // script finishing late cannot clear a newer one.
        s.onFinishSignal.listen { if (script === s) script = null }
        s.start()
    }

    override fun doDispose() {
        // The script is cancelled first, and pending ready blocks are dropped so none runs after
        // dispose.
        script?.cancel()
        script = null
        readyBlocks.clear()
        attachedItems.clear()
        super.doDispose()
    }
}
