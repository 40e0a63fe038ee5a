package pathfinding

import app.landscape.script.NavTarget
import landscape.SceneView
import level.LevelData
import level.LevelData.LevelType
import navigation.NavGrid
import village.WorldModel

/**
 * The village's walkable depth bands, laid over the world's nav grid: the road in front, the
 * bench path along the river, the backyard behind, the path under the tree. Each band spans the x
 * of its nodes; neighbouring bands are joined at the nodes where the grid climbs from one to the
 * other, which are the band's turn targets (3 = up to the band behind, 4 = down to the one in front).
 */
class Pathfinder(private val model: WorldModel) {
    private var view: SceneView? = null
    private var built: Map<LevelType, LevelData>? = null

    val levels: List<LevelData> get() = byType().values.toList()

    fun attach(view: SceneView) {
        this.view = view
        // Drops the built bands, so the next use rebuilds them from the graph.
        built = null
    }

    fun levelFor(type: LevelType): LevelData =
        byType()[type] ?: throw IllegalArgumentException("no walk level $type")

    private fun byType(): Map<LevelType, LevelData> {
        // Built once on first use and kept until the next attach.
        built?.let { return it }
        val grid = model.graph
        val result = LinkedHashMap<LevelType, LevelData>()
        var front: LevelData? = null
        for ((type, spec) in BANDS) {
            val (mainNode, rangeNodes, upNode) = spec
            // A band with any of its nodes missing is left out. The next band then links to the
            // last band built.
            if (!grid.hasNodes(rangeNodes + mainNode)) continue
            // The band spans the smallest to the largest x of its range nodes.
            val xs = rangeNodes.map { grid.getNode(it).position.data[0] }
            val targets = ArrayList<NavTarget>()
            // -1 marks the back band, which has no way up.
            if (upNode >= 0) targets.add(turnTarget(upNode, 3))
            // The down target sits at this band's main node and exists only when a band lies in
            // front.
            front?.let { targets.add(turnTarget(spec.first, 4)) }
            // The band's z is the main node's second coordinate.
            val level = LevelData(type, grid.getNode(mainNode).position.data[1], LevelData.Range(xs.min(), xs.max()), targets)
            front?.let {
                it.next = level
                // Each link is set from both sides: up from the front band, down from this one.
                it.nextTurn = LevelData.TurnInfo("walk/up", false)
                level.previous = it
                level.previousTurn = LevelData.TurnInfo("walk/down", false)
            }
            front = level
            result[type] = level
        }
        built = result
        return result
    }

    private fun turnTarget(node: Int, kind: Int): NavTarget = NavTarget(node).apply {
        segments = arrayOf(NavTarget.Segment(kind))
    }

    private companion object {
        /** Per band, front to back: its main node (its z), the nodes spanning it, the node leading up. */
        val BANDS = linkedMapOf(
            LevelType.ROAD to Triple(0, listOf(24, 0, 22), 5),
            LevelType.BENCH to Triple(34, listOf(36, 9, 34, 2, 3), 3),
            LevelType.BACKYARD to Triple(11, listOf(39, 15, 11, 32), 15),
            LevelType.TREE to Triple(8, listOf(33, 35, 8), -1),
        )
    }
}
