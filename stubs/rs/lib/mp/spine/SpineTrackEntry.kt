// Stand-in for the engine's Spine track entry (rs.lib.mp.spine): one animation playing on a track, with loop, delay,
// mix, time scale, reverse, alpha and its listener. No skeleton files exist, so every animation lasts
// SpineAnimationState.PLACEHOLDER_DURATION seconds (an empty animation lasts its mix).
package rs.lib.mp.spine

class SpineTrackEntry internal constructor(
    val trackIndex: Int,
    @get:JvmName("animationName_") val animationName: String?,
    loop: Boolean,
    @get:JvmName("animationEnd_") val animationEnd: Float,
) {
    /** Listener event types: start, interrupt, end, complete, dispose. */
    companion object {
        const val START = 0
        const val INTERRUPT = 1
        const val END = 2
        const val COMPLETE = 3
        const val DISPOSE = 4
    }

    @get:JvmName("animationStart_")
    val animationStart = 0f
    var loop = loop
        private set
    /** Seconds after the previous entry's start before this queued entry starts. */
    internal var delay = 0f
    var mixDuration = 0f
        private set
    var reverse = false
        private set
    @set:JvmName("alpha_")
    var alpha = 1f
    @get:JvmName("timeScale_") @set:JvmName("timeScale_")
    var timeScale = 1f
    @get:JvmName("trackTime_") @set:JvmName("trackTime_")
    var trackTime = 0f
    @get:JvmName("listener_") @set:JvmName("listener_")
    var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null
    internal var started = false
    internal var ended = false
    internal var stopped = false
    private var completions = 0
    private val onComplete = ArrayList<() -> Unit>()

    @get:JvmName("trackDuration_")
    val trackDuration: Float
        get() = animationEnd - animationStart

    /** Seconds left to the end of the current loop. */
    val trackRemainingTime: Float
        get() = if (trackDuration <= 0f) 0f else trackDuration - trackTime % trackDuration

    /** True once the animation has played to its end at least once. */
    @get:JvmName("isComplete_")
    val isComplete: Boolean
        get() = completions > 0

    fun isComplete(): Boolean = isComplete
    fun getAnimationName(): String = animationName ?: ""
    fun getTrackTime(): Float = trackTime
    fun setTrackTime(value: Float) {
        trackTime = value
    }
    fun getTimeScale(): Float = timeScale
    fun setTimeScale(value: Float) {
        timeScale = value
    }
    fun getTrackDuration(): Float = trackDuration
    fun getAnimationEnd(): Float = animationEnd
    fun getAnimationStart(): Float = animationStart

    /** True for an entry without an animation; never here, as every animation counts as present. */
    fun isNull(): Boolean = false

    fun setLoop(value: Boolean) {
        loop = value
    }

    fun setMixDuration(value: Float) {
        mixDuration = value
    }

    fun setReverse(value: Boolean) {
        reverse = value
    }

    fun setAlpha(value: Float) {
        alpha = value
    }

    /** Holds the entry where it is: its time no longer advances. */
    fun stop() {
        stopped = true
    }

    fun setListener(value: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)?) {
        listener = value
    }

    fun removeListener() {
        listener = null
    }

    /** Runs [block] once, when the entry next completes. */
    fun runOnComplete(block: () -> Unit) {
        onComplete.add(block)
    }

    internal fun fire(state: SpineAnimationState, type: Int) {
        listener?.invoke(state, type, this, "")
        if (type == COMPLETE) {
            val blocks = onComplete.toList()
            onComplete.clear()
            for (block in blocks) block()
        }
    }

    /** Advances the track time by [dt] seconds; fires complete each time an end of the animation is passed. */
    internal fun advance(state: SpineAnimationState, dt: Float) {
        if (stopped || dt == 0f) return
        trackTime += dt * timeScale
        val duration = trackDuration
        val passed = if (duration <= 0f) 1 else (trackTime / duration).toInt()
        if (!loop && duration > 0f && trackTime > duration) trackTime = duration
        while (completions < passed && (loop || completions == 0)) {
            completions++
            fire(state, COMPLETE)
        }
    }
}
