/*
 * Queues movement actions that walk the actor along its path grid to one node, or to a node picked
 * at random from a list, and then finishes itself. execute chooses the mode from the constructor
 * arguments and calls addRouteToNode. addRouteToNode snaps the actor's current edge to a start
 * node, asks the grid for a path and turns each path node into a MoveAction through createNode. It
 * may rewrite the last leg into a stop move plus a MoveSegment and a turn. For a fixed node the
 * actions are inserted at the front of the actor's state machine; for a random pick they are
 * appended.
 */
package app.animal.task

import app.landscape.head.HomeHumanScript
import app.village.animal.AnimalScript
import util.Settings
import geom.Vector2
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt
import log.Logger
import rs.core.p

/**
 * node is a path-grid index, and -1 means pick from points. offset shifts every target position,
 * and when it is given execute uses the offset move types. moveOnly keeps the intermediate moves
 * as plain MOVE.
 */
open class RouteToNodeTask(
    private val node: Int,
    private val offset: Vector2? = null,
    private val moveOnly: Boolean = false,
) : ActionTask() {
    /**
     * Random-target form: node is -1, so execute keeps picking from points until some pick yields
     * a path.
     */
    constructor(points: Array<Int>) : this(-1) {
        this.points = points
    }

    /**
     * Candidate node indices, set only by the secondary constructor; execute requires a non-null
     * value when node is -1.
     */
    private var points: Array<Int>? = null

    /**
     * Use an exact offset move for the last node
     */
    var exact = false

    /**
     * Play stop animation at the end of a horizontal move
     */
    var stop = false

    /**
     * Turn character at the end
     */
    var turn = 0

    /**
     * Built once at construction, so it shows the values exact and stop held at that moment, not
     * later assignments.
     */
    private val description: String = "routeToNode($node, offset=$offset, exact=$exact, stop=$stop)"
    override val taskName: String
        get() = description

    /**
     * Returns the grid path length, or 0 when the actor is on no edge or no path exists; random
     * mode treats 0 as failure. moveType applies to intermediate nodes and exactMoveType to the
     * last one. headOfList chooses insert-at-front over append and also enables the straight-line
     * fallback.
     */
    private fun addRouteToNode(
        targetNodeIndex: Int,
        moveType: MoveAction.MoveType = MoveAction.MoveType.MOVE,
        exactMoveType: MoveAction.MoveType = MoveAction.MoveType.MOVE,
        offset: Vector2 = Vector2(),
        headOfList: Boolean = false
    ): Int {
        // With no edge under the actor, nothing is queued and 0 is returned.
        val e = actorScript.pathGrid.findEdge(actorScript.worldPosition) ?: return 0

        val targetPosition = actorScript.pathGrid.getNode(targetNodeIndex).position + offset

        val diff = actorScript.worldPosition - targetPosition
        val fromA = actorScript.worldPosition - actorScript.pathGrid.getNode(e.a).position
        // (P-A)·(P-T) equals (A-P)·(T-P), so dotA is positive when node a lies in the same general
        // direction from the actor as the target; dotB works the same way for b.
        val dotA = fromA.coords[0] * diff.coords[0] + fromA.coords[1] * diff.coords[1]
        val fromB = (actorScript.worldPosition - actorScript.pathGrid.getNode(e.b).position)
        val dotB = fromB.coords[0] * diff.coords[0] + fromB.coords[1] * diff.coords[1]

        val offsetA = actorScript.worldPosition - actorScript.pathGrid.getNode(e.a).position
        val distSqA = offsetA.coords[0] * offsetA.coords[0] + offsetA.coords[1] * offsetA.coords[1]
        val offsetB = actorScript.worldPosition - actorScript.pathGrid.getNode(e.b).position
        val distSqB = offsetB.coords[0] * offsetB.coords[0] + offsetB.coords[1] * offsetB.coords[1]

        // A node within 10 units (squared distance 100) wins outright. If both dots share a sign,
        // the end nearer the target is used. Otherwise the end facing the target is used.
        val startNode = if (distSqA <= 100f)
            e.a
        else if (distSqB <= 100f)
            e.b
        else if (sign(dotA) == sign(dotB)) {
            /* both edge ends on the same side, pick the one closer to the target */
            val ta = targetPosition - actorScript.pathGrid.getNode(e.a).position
            val da = ta.coords[0] * ta.coords[0] + ta.coords[1] * ta.coords[1]
            val tb = targetPosition - actorScript.pathGrid.getNode(e.b).position
            val db = tb.coords[0] * tb.coords[0] + tb.coords[1] * tb.coords[1]
            if (da < db) e.a else e.b
        } else {
            // E.g. actor (0,0), a (-50,0), b (50,0), target (200,0): dotA = -10000 and dotB =
            // 10000, so the signs differ and b, the end toward the target, is chosen.
            if (sign(dotA) > 0) {
                e.a
            } else {
                e.b
            }
        }


        val path = actorScript.pathGrid.findPath(startNode, targetNodeIndex)
        val routes: MutableList<ActionTask> = mutableListOf()
        if (!path.isEmpty()) {
            val startDelta = actorScript.worldPosition - actorScript.pathGrid.getNode(path[0]).position
            // The first path node is skipped when the actor already stands within 10 units of it.
            val startIndex = if (sqrt(startDelta.coords[0] * startDelta.coords[0] + startDelta.coords[1] * startDelta.coords[1]) > 10f) 0 else 1

            // The loop stops before the last index, so a one-node path queues only the final move
            // below.
            for (k in startIndex until path.lastIndex) {
                val move = createNode(path[k], moveType)
                move.setOffset(offset)
                routes.add(move)
            }
            // node ends as offset move to destination
            val lastMove = createNode(path.last(), exactMoveType)
            lastMove.setOffset(offset)
            routes.add(lastMove)
            if (Settings.debugLogging && (actorScript.verbose || actorScript.spineActor.isDebug())) {
                p("===${actorScript.spineActor.name}.addRouteToNode($startNode->$targetNodeIndex) size:${path.size}")
                for (k in startIndex until path.size) {
                    p("===    $k) ${path[k]}")
                }
            }
        } else {
            // No path: a fixed target (queued at the head) is walked to straight unless already
            // within 10 units; a random pick queues nothing, so execute retries another point.
            if (headOfList && sqrt(diff.coords[0] * diff.coords[0] + diff.coords[1] * diff.coords[1]) > 10f) {
                val move = createNode(targetNodeIndex, exactMoveType)
                move.setOffset(offset)
                routes.add(move)
                if (Settings.debugLogging && (actorScript.verbose || actorScript.spineActor.isDebug())) {
                    p("===${actorScript.spineActor.name}.addRouteToNode($targetNodeIndex) size:${path.size}")
                    p("===    0) $targetNodeIndex")
                }
            }
        }

        // Only the last leg feeds the stop handling. It starts at the previous move's resolved
        // position, or at the actor when just one move is queued.
        val lastAction = routes.lastOrNull() as? MoveAction
        val previousAction = if (routes.size > 1) {
            routes.getOrNull(routes.size - 2) as? MoveAction
        } else {
            null
        }

        val toTurn = turn != 0

        var horizontalMove = false
        var targetPos = Vector2()
        var lastDelta = Vector2()
        var index = -1
        if (lastAction != null) {
            val previousPos = previousAction?.resolve(actorScript) ?: actorScript.worldPosition
            index = lastAction.nodeIndex()
            targetPos = lastAction.resolve(actorScript)
            lastDelta = targetPos - previousPos
            // True when the last leg is nearly horizontal (normalized y under
            // 0.1), matching the stop flag's horizontal-move rule.
            horizontalMove = abs(lastDelta.normalized().coords[1]) < 0.1f
        }

        // name is gait/stop, or gait/end when the spine state lacks the stop animation. stopShift
        // has the opposite sign to the leg's x direction and is scaled by 1.4 in exact mode. E.g.
        // moving right with stop distance 40 gives a shift of -40.
        if (stop && horizontalMove) {
            val endAnimation = "${actorScript.spineActor.gait()}/stop"
            val name = if (!actorScript.spine.state.hasAnimation(endAnimation)) {
                "${actorScript.spineActor.gait()}/end"
            } else {
                endAnimation
            }
            val stopDistance = actorScript.spineActor.getAnimationDistance(name)
            var stopShift = -sign(lastDelta.coords[0]) * stopDistance
            if (exact) {
                stopShift *= 1.4f
            }

            // The plain final move is dropped and replaced by the shifted move and the segment
            // below.
            routes.removeLast()
            if (toTurn) {
                // With a turn pending, the move goes past the target by the shift, e.g. offset x
                // plus 40 for a rightward leg with shift -40.
                val overshoot = createNode(index, MoveAction.MoveType.MOVE_OFFSET)
                overshoot.setOffset(Vector2(offset.coords[0] - stopShift, offset.coords[1]))
                routes.add(overshoot)
            } else {
                // The move ends short of the target by the shift. It is only added when the leg is
                // longer than the shift, so a short leg goes straight to the segment.
                if (abs(lastDelta.coords[0]) > abs(stopShift)) {
                    val shortMove = createNode(index, MoveAction.MoveType.MOVE_OFFSET)
                    shortMove.setOffset(Vector2(offset.coords[0] + stopShift, offset.coords[1]))
                    routes.add(shortMove)
                }
            }
            val reduceLength = exact && abs(lastDelta.coords[0]) < stopDistance
            if (reduceLength) {
                // Third argument scales the segment to the fraction of the stop distance actually
                // available, e.g. leg 30, stop distance 60 gives 0.5.
                routes.add(MoveSegment(exact, targetPos.coords[0], abs(lastDelta.coords[0]) / stopDistance))
            } else {
                routes.add(MoveSegment(exact, targetPos.coords[0]))
            }
            if (toTurn) {
                addTurn(routes, turn)
            }
        } else if (toTurn) {
            // just turn
            addTurn(routes, turn)
        }

        // Head insertion makes a fixed-node route run before anything already queued.
        if (headOfList) {
            actorScript.stateMachine.insertAll(0, routes)
        } else {
            actorScript.stateMachine.addAll(routes)
        }

        // Counts grid path nodes only, so the straight fallback move still reports 0.
        return path.size
    }

    /**
     * Only AnimalScript and HomeHumanScript actors receive a turn action; for any other actor the
     * list is left unchanged.
     */
    private fun addTurn(list: MutableList<ActionTask>, turn: Int) {
        val actorScript = this.actorScript
        if (actorScript is AnimalScript) {
            list.add(actorScript.TurnAction(turn))
        } else if (actorScript is HomeHumanScript) {
            list.add(HomeHumanScript.TurnState(turn))
        }
    }

    override fun execute() {
        if (node == -1) {
            // try random points
            val candidates = checkNotNull(points)
            // Up to 1000 picks, which may repeat the same node. When all of them fail, a severe
            // log is written and control falls through to finish, so the task still ends.
            var maxTry = 1000
            do {
                val nodeIndex = candidates.random()
                val pathLength = addRouteToNode(nodeIndex)
                if (pathLength != 0) {
                    finish()
                    return
                }
            } while (--maxTry != 0)

            Logger.severe(IllegalStateException("${actorScript.spineActor.name} can't find route to random node, skipped"))

        } else if (offset != null) {
            // With moveOnly the intermediate moves are plain MOVE. The final move is exact only
            // when exact is set.
            addRouteToNode(
                node,
                if (moveOnly) MoveAction.MoveType.MOVE else MoveAction.MoveType.MOVE_OFFSET,
                if (exact) MoveAction.MoveType.MOVE_OFFSET_EXACT else MoveAction.MoveType.MOVE_OFFSET,
                offset,
                true
            )
        } else {
            addRouteToNode(
                node,
                MoveAction.MoveType.MOVE,
                MoveAction.MoveType.MOVE,
                Vector2(),
                true
            )
        }
        finish()
    }

    /**
     * Every queued node move is built here, so a subclass can override this to supply its own
     * MoveAction per node.
     */
    protected open fun createNode(node: Int, moveType: MoveAction.MoveType): MoveAction {
        return MoveAction(node, moveType)
    }
}
