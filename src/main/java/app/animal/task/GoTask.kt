/*
 * Plans a horizontal walk to a path-grid node plus offset, or to a free point measured from node
 * 0. Callers set the flags first. start then measures the x distance and builds optional
 * transition, move, stop, steer, wait and run-to-walk commands. It puts them at the front of the
 * state machine and finishes at once, so the queued commands do the moving. With no facing to
 * reach, a target within 5 units (1e-6 when exact) adds no commands.
 */
package app.animal.task

import app.village.animal.AnimalScript
import util.MathUtils
import app.landscape.head.HomeHumanScript
import geom.Vector2
import kotlin.math.abs
import kotlin.math.sign

class GoTask : ActionTask {
    private val offset: Vector2
    /**
     * The setters are renamed on the JVM so they do not clash with the explicit setStop, setExact
     * and setWaitCycle functions below, which have the same signatures.
     */
    @set:JvmName("stop_") var stop: Boolean = false
    @set:JvmName("exact_") var exact: Boolean = false
    @set:JvmName("waitCycle_") var waitCycle: Boolean = false
    private var runWalk: Boolean = false
    private var facing: Int = 0
    /**
     * -1 marks a task built from a free destination point by the second constructor.
     */
    private val index: Int
    private var dstPoint: Vector2 = Vector2()

    constructor(nodeIndex: Int, offset: Vector2) : super() {
        this.index = nodeIndex
        this.offset = offset
    }

    constructor(dstPoint: Vector2) : this(-1, Vector2()) {
        this.dstPoint = dstPoint
    }

    override fun describe(): String {
        val desc = if (index == -1) {
            "go(" + dstPoint + ", stop=" + stop + ", exact=" + exact + ", waitCycle=" + waitCycle + ")"
        } else {
            "go(" + index + ", offset=" + offset + ", stop=" + stop + ", exact=" + exact + ", waitCycle=" + waitCycle + ")"
        }
        return desc
    }

    override fun start() {
        // Free-point tasks measure their offset from node 0, so node 0 position plus this offset
        // is the free point itself.
        val baseNode = index.coerceAtLeast(0)
        val offset = if (index < 0) {
            dstPoint.minus(script.pathGrid.getNode(baseNode).position)
        } else {
            this.offset
        }
        val end = if (index < 0) {
            dstPoint
        } else {
            script.pathGrid.getNode(index).position.plus(offset)
        }
        val diff = end.data[0] - script.worldPosition.data[0]
        val dir = MathUtils.directionOf(diff)
        val dirChanged = dir != script.direction
        // facing is a required final direction; if it differs from the direction of travel, a steer is
        // needed even when already at the target.
        val needsSteer = facing != 0 && dir != facing
        if (!needsSteer) {
            val threshold = if (exact) 1.0E-6f else 5f
            if (abs(diff) < threshold) {
                finish()
                return
            }
        }
        val cmds = mutableListOf<ActionTask>()
        val playingMode = script.spineActor.trackAnimationNames[0].substringBefore('/')
        // A transition clip is queued only when the actor turns while track 0 plays a clip whose
        // mode differs from the actor's current mode.
        if (dirChanged && script.trackManager.hasTrack(0) && script.spineActor.mode != playingMode) {
            val mode = script.spineActor.mode
            when {
                mode == "walk" -> {
                    val act = AnimationAction("run/run_walk")
                    act.setDestination(end)
                    cmds.add(act)
                }

                mode == "run" -> {
                    val act = AnimationAction("run/walk_run")
                    act.setDestination(end)
                    cmds.add(act)
                }
            }
        }
        if (stop) {
            val base = script.spineActor.mode
            var rawStopAnim = "$base/stop"
            if (!script.spine.state.hasAnimation(rawStopAnim)) {
                rawStopAnim = "${script.spineActor.mode}/end"
            }
            val stopDistance = script.spineActor.getAnimationDistance(rawStopAnim)
            // shift points back toward the actor, so offset plus shift ends the walk short of the
            // target and the stop clip covers the rest. Example: diff 20 and stop distance 6 give
            // shift -6, a walk to offset.x - 6; exact makes it -8.4.
            var shift = (-sign(diff)) * stopDistance
            val mult = if (exact) 1.4f else 1f
            shift *= mult
            // With a facing to reach, the walk instead goes past the target by the same amount
            // before the steer is queued.
            if (needsSteer) {
                val action = MoveAction(baseNode, MoveAction.MoveType.MOVE_OFFSET)
                action.setWaitCycle(true)
                action.setOffset(Vector2(offset.data[0] - shift, offset.data[1]))
                cmds.add(action)
            } else if (abs(diff) > abs(shift)) {
                val action = MoveAction(baseNode, MoveAction.MoveType.MOVE_OFFSET)
                action.setWaitCycle(waitCycle && !exact)
                action.setOffset(Vector2(offset.data[0] + shift, offset.data[1]))
                cmds.add(action)
            }
            if (needsSteer) {
                addSteerEvent(cmds, facing)
            }
            if (needsSteer && exact) {
                cmds.add(SteerFlagTask(true))
                cmds.add(MoveAction(baseNode, Vector2(offset.data[0] - shift, offset.data[1])))
                cmds.add(SteerFlagTask(false))
            }
            // Example: diff 3 and stop distance 6 give fraction = 0.5, a half-length stop.
            if (exact && abs(diff) < stopDistance) {
                val fraction = abs(diff) / stopDistance
                cmds.add(MoveSegment(exact, end, fraction))
            } else {
                cmds.add(MoveSegment(exact, end))
            }
        } else {
            val action = MoveAction(baseNode, MoveAction.MoveType.MOVE_OFFSET)
            action.setExact(exact)
            action.setOffset(offset)
            cmds.add(action)
            if (needsSteer) {
                addSteerEvent(cmds, facing)
            }
        }
        // The wait task is queued only for plain moves; the stop path passes waitCycle to its
        // MoveAction instead.
        if (!stop && !exact && waitCycle) {
            val wait = WaitCycleTask()
            wait.setEnabled(true)
            cmds.add(wait)
        }
        if (runWalk && playingMode == "run") {
            cmds.add(AnimationAction("run/run_walk"))
            cmds.add(SetModeTask("walk"))
        }
        // Inserting at index 0 runs these commands in list order ahead of anything already queued.
        script.stateMachine.insertAll(0, cmds)
        finish()
    }

    private fun addSteerEvent(cmds: MutableList<ActionTask>, direction: Int) {
        // The local copy lets the when branches smart-cast the script; script types other than
        // these two get no turn command.
        val script = script
        when {
            script is AnimalScript -> {
                cmds.add(script.TurnAction(direction))
            }

            script is HomeHumanScript -> {
                cmds.add(HomeHumanScript.TurnState(direction))
            }
        }
    }

    fun setExact(exact: Boolean) {
        this.exact = exact
    }

    fun setFacing(direction: Int) {
        facing = direction
    }

    fun setWaitCycle(waitCycle: Boolean) {
        this.waitCycle = waitCycle
    }

    fun setRunWalk(runWalk: Boolean) {
        this.runWalk = runWalk
    }

    fun setStop(stop: Boolean) {
        this.stop = stop
    }
}
