package app.animal.task

import geom.Vector2

/**
 * The last leg to [x] (and depth [z] when given) while the gait's stop clip plays; [fraction] is the
 * share of the stop distance left, so the clip starts that far from its end. Without arguments it
 * plays the stop clip where the actor stands.
 */
class MoveSegment(
    private val exact: Boolean,
    private val x: Float,
    private val fraction: Float = 1f,
    private val z: Float = Float.NaN
) : ActionTask() {
    /**
     * x is NaN, so no position is set: only the stop clip plays.
     */
    constructor() : this(false, Float.NaN)

    /** The leg to the point [to] = (x, z). */
    constructor(exact: Boolean, to: Vector2, fraction: Float = 1f) : this(exact, to[0], fraction, to[1])

    private var startX = 0f
    private var startZ = 0f
    private var duration = 0f

    override fun identifier(): String = "moveSegment(x=$x, exact=$exact, fraction=$fraction)"

    override fun onStart() {
        val gait = script.spineActor.gait()
        var clip = "$gait/stop"
        // Falls back to "<gait>/end" when the gait has no stop clip.
        if (!script.spine.state.hasAnimation(clip)) clip = "$gait/end"
        val entry = script.trackManager.play(0, clip, false)
        if (entry == null) {
            endTask()
            return
        }
        duration = entry.trackDuration
        // fraction is clamped to 0..1. With fraction 0.25 and a 2 s clip, the clip starts at 1.5
        // s.
        entry.trackTime = (1f - fraction.coerceIn(0f, 1f)) * duration
        startX = script.worldPosition.data[0]
        startZ = script.worldPosition.data[1]
    }

    override fun update(delta: Float) {
        val entry = script.spineActor.trackEntries()[0]
        if (entry == null || entry.isComplete || duration <= 0f) {
            // On completion the actor snaps to the target. x snaps only when exact, z whenever it
            // was given.
            if (exact && !x.isNaN()) script.spineActor.worldX = x + script.offset.data[0]
            if (!z.isNaN()) script.spineActor.worldZ = z + script.offset.data[1]
            script.stopMotion()
            endTask()
            return
        }
        if (!x.isNaN()) {
            val start = (1f - fraction.coerceIn(0f, 1f)) * duration
            // Maps clip time after the start to 0..1. Start 1.5 s, duration 2 s, trackTime 1.75 s
            // gives t = 0.5. The floor keeps fraction 0 from dividing by zero.
            val t = ((entry.trackTime - start) / (duration - start).coerceAtLeast(1e-6f)).coerceIn(0f, 1f)
            script.spineActor.worldX = startX + (x - startX) * t + script.offset.data[0]
            if (!z.isNaN()) script.spineActor.worldZ = startZ + (z - startZ) * t + script.offset.data[1]
        }
    }
}
