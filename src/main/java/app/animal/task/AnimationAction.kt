package app.animal.task

import actors.SpineAnimationData
import geom.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.min

/**
 * Plays one clip on track 0 and ends when it completes (a looping clip after its first cycle, and
 * it loops on); a held clip stays until the queue moves on. With a destination the actor keeps moving toward it while the clip plays.
 */
open class AnimationAction(
    private val animName: String,
    var loop: Boolean = false,
    private val hold: Boolean = false
) : ActionTask() {
    private var mixDuration = Float.NaN
    private var destination: Vector2? = null
    var entry: SpineTrackEntry? = null
        private set

    /** Length of the clip in seconds. */
    val duration: Float get() = entry?.trackDuration ?: 0f

    override fun identifier(): String = "animation($animName)"

    fun setMixDuration(d: Float) {
        mixDuration = d
    }

    fun setDestination(p: Vector2) {
        destination = p
    }

    override fun execute() {
        entry = script.trackManager.playEntry(0, SpineAnimationData(animName, loop, false, false, 0f, mixDuration))
        // If the clip could not start, the step ends at once instead of waiting.
        if (entry == null) endTask()
    }

    override fun tick(dt: Float) {
        super.tick(dt)
        // A subclass that starts its clip itself (WoodcutterScene's chops) is followed on track 0.
        val e = entry ?: script.spine.state.getCurrent(0) ?: return
        // A held clip never ends here. Only the queue moving on replaces it.
        if (!isFinished && !hold && e.isComplete) endTask()
    }

    override fun update(delta: Float) {
        val dst = destination ?: return super.update(delta)
        val actor = script.spineActor
        // Only x moves, toward the destination shifted by the script's offset.
        val dx = dst.data[0] + script.offset.data[0] - actor.worldX
        // The step is capped at the remaining gap, so the actor never overshoots. A gap of -30 at
        // speed 100 over 0.1 s moves 10 left.
        val step = min(abs(dx), script.speed * delta)
        actor.worldX += if (dx < 0) -step else step
        super.update(delta)
    }
}
