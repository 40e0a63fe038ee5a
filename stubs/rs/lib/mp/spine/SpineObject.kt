// Stand-in for the engine's Spine display object (rs.lib.mp.spine): a skeleton with its animation state. No skeleton
// files exist, so it counts as loaded at once; while it is playing and on a stage, the stage's ticker advances its
// state (the renderer's frame); update(dt) advances it too. Slots keep their colour transforms and attached
// skeletons, bones their positions. Nothing is drawn. Placeholder root motion: every clip on track 0 moves the
// "motion" bone up by MOTION units, evenly over its placeholder duration (an empty animation does not).
package rs.lib.mp.spine

import geom.Vector2
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage

class SpineObject(val owner: Any? = null, val loader: Any? = null) : DisplayObject() {
    companion object {
        const val MOTION_BONE = "motion"
        const val MOTION = 100f

        /** The placeholder root motion at [time] seconds of a clip. */
        fun motionAt(time: Float): Float = MOTION * minOf(time / SpineAnimationState.PLACEHOLDER_DURATION, 1f)
    }

    @get:JvmName("state_")
    val state = SpineAnimationState()
    @get:JvmName("skeleton_")
    val skeleton = SpineSkeleton()
    val onPreUpdate = Signal()
    val onPostUpdate = Signal()
    @get:JvmName("isLoaded_")
    val isLoaded = true
    var isPlaying = true
        private set
    @get:JvmName("useCulling_") @set:JvmName("useCulling_")
    var useCulling = false
    val slotColorTransforms = HashMap<String, FloatArray>()
    val slotSkeletons = HashMap<String, SpineObject>()
    private var tickerStage: Stage? = null
    private val tick: (Long) -> Unit = { deltaMs -> if (isPlaying) update(deltaMs / 1000f) }

    @get:JvmName("defaultMix_") @set:JvmName("defaultMix_")
    var defaultMix: Float
        get() = state.defaultMix
        set(value) {
            state.defaultMix = value
        }

    /** The name of the skeleton file shown; no file is read. */
    var skeletonName: String? = null
        private set

    fun getState(): SpineAnimationState = state
    fun getSkeleton(): SpineSkeleton = skeleton
    fun isLoaded(): Boolean = isLoaded
    fun setUseCulling(value: Boolean) {
        useCulling = value
    }
    fun setDefaultMix(value: Float) {
        defaultMix = value
    }

    fun setSkeleton(name: String) {
        skeletonName = name
    }

    fun setPlaying(value: Boolean) {
        isPlaying = value
    }

    fun getTracks(): Array<SpineTrackEntry?> = state.getTracks()

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry = state.setAnimation(track, name, loop)

    /** With [queue] the animation waits for the track's current entry to end. */
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry =
        if (queue) state.addAnimation(track, name, loop, 0f) else state.setAnimation(track, name, loop)

    /** Advances the animation state by [dt] seconds, with the pre- and post-update signals around it. */
    fun update(dt: Float) {
        onPreUpdate.dispatch(this)
        state.update(dt)
        val entry = state.getCurrent(0)?.takeIf { it.animationName != SpineAnimationState.EMPTY }
        skeleton.findBone(MOTION_BONE)!!.motion = entry?.let { motionAt(if (it.loop) it.trackTime % it.trackDuration else it.trackTime) } ?: 0f
        for (child in slotSkeletons.values) child.update(dt)
        onPostUpdate.dispatch(this)
    }

    fun setAttachment(slot: String, name: String?) {
        skeleton.setAttachment(slot, name)
    }

    fun setSlotColorTransform(slot: String, transform: FloatArray) {
        slotColorTransforms[slot] = transform
    }

    /** With [copy] the slot keeps its own copy of [transform]. */
    fun setSlotColorTransform(slot: String, transform: FloatArray, copy: Boolean) {
        slotColorTransforms[slot] = if (copy) transform.copyOf() else transform
    }

    /** The position of [bone] at [time] seconds of a clip: its kept position, plus the root motion for the motion bone. */
    fun getBonePosition(bone: String, time: Float): Vector2 {
        val b = skeleton.findBone(bone)!!
        return Vector2(b.x, b.y + if (bone == MOTION_BONE) motionAt(time) else 0f)
    }

    fun setBonePosition(bone: String, position: Vector2) {
        val b = skeleton.findBone(bone)!!
        b.x = position[0]
        b.y = position[1]
    }

    fun attachSkeletonToSlot(
        slot: String, bone: String, x: Float, y: Float, angle: Float, startX: Float, startY: Float,
        offsetX: Float, offsetY: Float, duration: Float, follow: Boolean, child: SpineObject,
    ) {
        slotSkeletons[slot] = child
    }

    fun removeSkeletonFromSlot(slot: String) {
        slotSkeletons.remove(slot)
    }

    override fun doStageAdded() {
        tickerStage = stage?.also { it.ticker.add(tick) }
    }

    override fun doStageRemoved() {
        tickerStage?.ticker?.remove(tick)
        tickerStage = null
    }
}
