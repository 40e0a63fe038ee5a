/*
 * Describes where an actor should walk: a free point (startX, startY) when segmentIndex is -1,
 * otherwise a node of the script's pathGrid shifted by offsetX and offsetY. Optional stopOffsets
 * give two alternative x offsets around the node, and stopDirection can force one of them.
 * resolvePosition, computeX, computeY and getTargetPoint read the node point on each call.
 */
package app.landscape.script

import util.MathUtils
import geom.Vector2
import motion.Motion
import navigation.NavGrid
import kotlin.math.abs
import level.LevelData.LevelType

open class NavTarget {

    companion object {
        /**
         * Uses the script's current direction, so a target with stop offsets can give a different
         * x once the actor turns.
         */
        fun computeTargetX(script: ActorScript, target: NavTarget): Float {
            return script.pathGrid.getNode(target.segmentIndex).getPoint().values()[0] + target.offsetFor(script.direction)
        }
    }

    var motionMode: Motion.Mode = Motion.Mode.UNDEF

    class Segment(
        val kind: Int,
        private val acceptKind: Int = 0
    ) {
        /**
         * An acceptKind of 0 accepts every kind; any other value accepts only that exact kind.
         */
        fun accepts(kind: Int): Boolean = acceptKind == 0 || kind == acceptKind
    }

    var stopOffsets: Array<Float>? = null
    var stopDirection: Int = 0
    @set:JvmName("segments_") var segments: Array<Segment> = arrayOf(Segment(1), Segment(2))
    var arrived: Boolean = false
    var exact: Boolean = false
        protected set
    var last: Boolean = false

    /**
     * The JvmName renames the generated setter so it does not clash on the JVM with the explicit
     * setSegmentIndex function below; the same holds for the other renamed setters.
     */
    @set:JvmName("segmentIndex_") var segmentIndex: Int = -1
    @set:JvmName("offsetX_") var offsetX: Float = 0f
    @set:JvmName("offsetY_") var offsetY: Float = 0f
    var startX: Float = 0f
    var startY: Float = 0f

    /** The walk to the target ends exactly on it. */
    @set:JvmName("isReversed_") var isReversed: Boolean = false
    /** The walk to the target ends with the stop clip. */
    @set:JvmName("isPaused_") var isPaused: Boolean = false
    private var levelType: LevelType = LevelType.UNDEF
    /** The level the target stands on. */
    val state: LevelType get() = levelType

    // Setter calls of the level targets.
    fun setSegmentIndex(index: Int) { segmentIndex = index }
    fun setOffsetX(x: Float) { offsetX = x }
    fun setOffsetY(y: Float) { offsetY = y }
    fun setSegments(list: Array<Segment>) { segments = list }
    fun setStops(list: Array<Float>?) { stopOffsets = list }
    fun setForcedStop(direction: Int) { stopDirection = direction }
    fun setReversed(b: Boolean) { isReversed = b }
    fun setPaused(b: Boolean) { isPaused = b }
    fun setFinished(b: Boolean) { arrived = b }
    fun setState(type: LevelType) { levelType = type }

    constructor()

    constructor(segmentIndex: Int) : this() {
        this.segmentIndex = segmentIndex
    }

    constructor(startX: Float, startY: Float) : this() {
        this.startX = startX
        this.startY = startY
    }

    /**
     * Returns the target x and the facing needed to reach it, 2 when the target lies to the right
     * of the body's world x, otherwise 1; with stop offsets, the facing of the chosen stop.
     */
    fun resolvePosition(script: ActorScript): Pair<Float, Int> {
        val worldX = script.body.getWorldX()
        // Index -1 marks a free point target; the facing compares only x.
        if (segmentIndex == -1) {
            return Pair(startX, if (worldX < startX) 2 else 1)
        }
        val segmentX = script.pathGrid.getNode(segmentIndex).getPoint().values()[0]
        val stops = stopOffsets
        if (stops == null) {
            val targetX = segmentX + offsetX
            return Pair(targetX, if (worldX < targetX) 2 else 1)
        }
        // A forced stop wins: its offset and its facing are returned whatever side the actor is
        // on.
        if (stopDirection != 0) {
            return Pair(segmentX + offsetFor(stopDirection), stopDirection)
        }
        // Otherwise the nearer stop is taken. Example: node x 100, stops [-20, 30], world x 90
        // gives stops at 80 and 130; 10 < 40, so the result is (80, 2). On a tie the second stop
        // and facing 1 are returned.
        val firstStop = stops[0] + segmentX
        val secondStop = segmentX + stops[1]
        return if (abs(worldX - firstStop) < abs(worldX - secondStop)) Pair(firstStop, 2) else Pair(secondStop, 1)
    }

    /**
     * Without stops this is offsetX. With stops, a direction that does not match the forced stop
     * is replaced by stopDirection before MathUtils.directionIndex picks the slot, which is read
     * one below the index it returns.
     */
    fun offsetFor(direction: Int): Float {
        val stops = stopOffsets ?: return offsetX
        return stops[MathUtils.directionIndex(if (!matchesStop(direction)) stopDirection else direction) - 1]
    }

    fun isApproaching(script: ActorScript): Boolean {
        val targetX = computeX(script.pathGrid, script.direction)
        val worldX = script.body.getWorldX()
        // True only when the target lies strictly ahead along the facing; standing exactly on it
        // gives false.
        return (MathUtils.directionSign(script.direction) * (targetX - worldX)) > 0.0f
    }

    fun matchesStop(direction: Int): Boolean {
        if (stopDirection == 0) {
            return true
        }
        return direction == stopDirection
    }

    fun getTargetPoint(script: ActorScript): Vector2 {
        if (segmentIndex == -1) {
            return Vector2(startX, computeY(script.pathGrid))
        }
        return Vector2(script.pathGrid.getNode(segmentIndex).getPoint().values()[0] + offsetFor(script.direction), computeY(script.pathGrid))
    }

    fun computeX(nav: NavGrid, direction: Int): Float {
        if (segmentIndex == -1) {
            return startX
        }
        return nav.getNode(segmentIndex).getPoint().values()[0] + offsetFor(direction)
    }

    fun computeY(nav: NavGrid): Float {
        if (segmentIndex == -1) {
            return startY
        }
        return nav.getNode(segmentIndex).getPoint().values()[1] + offsetY
    }
}
