package app.animal.task

import app.landscape.script.ActorScript
import geom.Vector2
import util.MathUtils
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.reflect.KClass

/**
 * Moves the actor to a nav node (plus an offset for the offset types) at the script's speed,
 * playing the gait clip and facing the way it goes, unless a backward/steer bracket is open.
 */
open class MoveAction(private val nodeIndex: Int, val type: MoveType = MoveType.MOVE) : ActionTask() {
    enum class MoveType { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    constructor(nodeIndex: Int, offset: Vector2) : this(nodeIndex, MoveType.MOVE_OFFSET) {
        this.offset = offset
    }

    private var offset = Vector2()
    /**
     * MOVE_OFFSET_EXACT starts in exact mode. In exact mode the move snaps within 1e-3 instead of
     * 1 unit. setExact can change this later.
     */
    private var exact = type == MoveType.MOVE_OFFSET_EXACT
    private var waitCycle = false
    private var arrived = false
    private var steps = 0

    override fun identifier(): String = "move($nodeIndex, $type, offset=$offset)"

    override fun getType(): KClass<*> = MoveAction::class

    fun nodeIndex(): Int = nodeIndex

    fun setOffset(v: Vector2) {
        offset = v
    }

    fun setExact(b: Boolean) {
        exact = b
    }

    fun setWaitCycle(b: Boolean) {
        waitCycle = b
    }

    /** The world point this move ends at, for [s]. */
    fun resolve(s: ActorScript): Vector2 {
        val node = s.pathGrid.getNode(nodeIndex).position
        // MOVE ignores the offset, even one given through setOffset.
        return if (type == MoveType.MOVE) Vector2(node) else node + offset
    }

    /**
     * Called each frame before the step, with the step's index; true when the subclass drives the
     * motion (SkiScene aims the move at the actor itself): the swipe velocity then moves the actor
     * instead of the route, without the gait clip, and the move ends once the actor passes its node.
     */
    open fun onMoveStep(i: Int): Boolean = false

    override fun onStart() {
        // An actor that walks is out in the scene: a script that hid it to place it off screen
        // shows it as soon as it sets off.
        script.spineActor.isVisible = true
        val gait = script.spineActor.gait()
        if (gait.isEmpty()) script.startWalking()
    }

    override fun update(delta: Float) {
        if (arrived) {
            // Waits until the gait clip ends its cycle, so the next clip starts on a full step.
            val e = script.spineActor.trackEntries()[0]
            // Ends in the frame where the in-cycle time has just wrapped. With a 1 s clip, delta
            // 0.016 and timeScale 1, it ends once the in-cycle time is under 0.016 s. No clip, or
            // a zero-length one, ends at once.
            if (e == null || e.trackDuration <= 0f || e.trackTime % e.trackDuration < delta * e.timeScale) endTask()
            return
        }
        if (onMoveStep(steps)) {
            steps++
            // The clip's speed at its current frame pushes the actor the way it faces.
            val entry = script.spine.state.getCurrent(0)
            val push = if (entry == null) 0f else script.spineActor.getTransitionSpeed(entry.getAnimationName(), entry.trackTime / entry.trackDuration)
            script.swipeTracker.approach(Vector2(MathUtils.directionSign(script.direction) * push, 0f), script.swipeTracker.damping, delta)
            val v = script.swipeTracker.getVelocity()
            val node = script.pathGrid.getNode(nodeIndex).position
            // The product is at most zero once the actor is at or past the node along the
            // velocity. Node x 100, actor 102, velocity +3 gives -6, so the move has arrived. A
            // zero velocity also counts as arrived.
            if ((node[0] - script.spineActor.worldX) * v[0] <= 0f) {
                arrived = true
                if (!waitCycle) endTask()
            }
            return
        }
        // The route drives the motion: the gait clip plays from the first step on.
        if (steps++ == 0) script.trackManager.play(0, script.selectAnimationByAngle(0f, true), true)
        val target = resolve(script)
        val pos = script.worldPosition
        val dx = target.data[0] - pos.data[0]
        val dz = target.data[1] - pos.data[1]
        val dist = sqrt(dx * dx + dz * dz)
        val step = script.speed * delta
        // A horizontal gap under 1e-3 never turns the actor, so tiny residuals cannot make it flip
        // back and forth. Scripts in keepFacing never turn here.
        if (abs(dx) > 1e-3f && script !in keepFacing) {
            val dir = MathUtils.directionOf(dx)
            if (dir != script.direction) script.direction = dir
        }
        val actor = script.spineActor
        // Snaps when this frame's step would reach or overshoot the target, or when inside the
        // tolerance. The script's offset is added only on this snap.
        if (dist <= step || dist < (if (exact) 1e-3f else 1f)) {
            actor.worldX = target.data[0] + script.offset.data[0]
            actor.worldZ = target.data[1] + script.offset.data[1]
            arrived = true
            if (!waitCycle) endTask()
            return
        }
        // The branch above leaves dist of at least 1e-3 here, so the division never sees zero. The
        // actor advances exactly one step along the unit direction.
        actor.worldX += dx / dist * step
        actor.worldZ += dz / dist * step
    }

    /**
     * Weak keys let a script that is otherwise unreferenced drop out of keepFacing without a
     * closing SteerFlagTask(false).
     */
    companion object {
        /** Scripts whose moves keep the facing (walking backward, or returning after a steer). */
        internal val keepFacing: MutableSet<ActorScript> = Collections.newSetFromMap(WeakHashMap())
    }
}
