package navigation

import geom.Vector2
import kotlin.math.sqrt

/**
 * The village's walk graph: nodes at world (x, z) joined by edges. Routes are the shortest paths
 * along the edges; points off the graph snap to the nearest point on an edge.
 */
class NavGrid {

    class Node(val id: Int, @get:JvmName("position_") val position: Vector2) {
        fun position(): Vector2 = position
        fun getPosition(): Vector2 = position
        fun getPoint(): Vector2 = position
        fun getVertex(): Vector2 = position
    }

    class Edge(val a: Int, val b: Int) {
        fun from(): Int = a
        fun to(): Int = b
    }

    private val nodes = LinkedHashMap<Int, Node>()
    private val edges = ArrayList<Edge>()

    fun addNode(id: Int, pos: Vector2) {
        // A repeated id replaces the node; edges name ids, so they then join the new one.
        nodes[id] = Node(id, pos)
    }

    fun addEdge(a: Int, b: Int) {
        // Both ends must already be nodes. A repeated edge is stored again.
        require(a in nodes && b in nodes) { "edge $a-$b names a node that is not in the grid" }
        edges.add(Edge(a, b))
    }

    /**
     * Throws NoSuchElementException for an unknown id.
     */
    fun getNode(id: Int): Node = nodes[id] ?: throw NoSuchElementException("no nav node $id")

    fun hasNodes(ids: List<Int>): Boolean = ids.all { it in nodes }

    fun nodeEntries(): Set<Map.Entry<Int, Node>> = nodes.entries

    fun edgeCount(): Int = edges.size

    fun edgeAt(i: Int): Edge? = edges.getOrNull(i)

    /** The grid with only the nodes [ids] and the edges between them. */
    fun createPathGrid(ids: List<Int>): NavGrid {
        val g = NavGrid()
        // Ids missing here are skipped. The new nodes share their Vector2 objects with this grid,
        // so moving one moves both.
        for (id in ids) nodes[id]?.let { g.addNode(id, it.position) }
        for (e in edges) if (e.a in g.nodes && e.b in g.nodes) g.addEdge(e.a, e.b)
        return g
    }

    /** The grid without the nodes [ids] and their edges. */
    fun withBlockedNodes(ids: List<Int>): NavGrid = createPathGrid(nodes.keys.filter { it !in ids })

    /**
     * -1 on an empty grid. On a tie, the first node added wins.
     */
    fun getLeftNode(): Int = nodes.values.minByOrNull { it.position.data[0] }?.id ?: -1
    fun getRightNode(): Int = nodes.values.maxByOrNull { it.position.data[0] }?.id ?: -1

    /** The one of [ids] nearest to [p]. */
    fun findNearestNode(p: Vector2, ids: List<Int>): Int =
        ids.filter { it in nodes }.minByOrNull { dist(getNode(it).position, p) } ?: -1

    /** The edge nearest to [p]; null when the grid has none. */
    fun findEdge(p: Vector2): Edge? = edges.minByOrNull { dist(closestOn(it, p), p) }

    /** The point of the graph's edges nearest to [p] ([p] itself when there are no edges). */
    fun snap(p: Vector2): Vector2 {
        // Returns a copy, so changing the result never moves p.
        val e = findEdge(p) ?: return Vector2(p)
        return closestOn(e, p)
    }

    /** The node ids of the shortest route from [from] to [to] (both included); empty when none. */
    fun findPath(from: Int, to: Int): List<Int> {
        if (from !in nodes || to !in nodes) return emptyList()
        // Dijkstra over edge lengths. Every step scans all edges, so the cost grows with nodes
        // times edges.
        val best = HashMap<Int, Float>().apply { put(from, 0f) }
        val prev = HashMap<Int, Int>()
        val open = HashSet<Int>().apply { add(from) }
        val done = HashSet<Int>()
        while (open.isNotEmpty()) {
            // open is not empty here, so a node is always found.
            val cur = open.minByOrNull { best.getValue(it) }!!
            // Stops once the target is the cheapest open node, when its cost can no longer drop.
            if (cur == to) break
            open.remove(cur)
            done.add(cur)
            for (e in edges) {
                val next = when (cur) {
                    e.a -> e.b
                    e.b -> e.a
                    else -> continue
                }
                // A finished node already has its final cost.
                if (next in done) continue
                val d = best.getValue(cur) + dist(getNode(cur).position, getNode(next).position)
                if (d < (best[next] ?: Float.MAX_VALUE)) {
                    best[next] = d
                    prev[next] = cur
                    open.add(next)
                }
            }
        }
        // An unreachable target has no prev entry. from == to gives just [from].
        if (to != from && to !in prev) return emptyList()
        val path = ArrayList<Int>()
        var n: Int? = to
        while (n != null) {
            path.add(0, n)
            // Walks back through prev; from has no entry, which ends the loop.
            n = prev[n]
        }
        return path
    }

    private fun closestOn(e: Edge, p: Vector2): Vector2 {
        val a = getNode(e.a).position
        val b = getNode(e.b).position
        val ab = b - a
        val len2 = ab.lengthSquared()
        // t is the projection of p onto the edge, clamped so the point stays on it. A near-zero
        // edge gives its end a. With a = (0, 0), b = (10, 0): p = (4, 3) gives (4, 0), and p =
        // (−5, 2) gives (0, 0).
        val t = if (len2 < 1e-9f) 0f else (((p - a).data[0] * ab.data[0] + (p - a).data[1] * ab.data[1]) / len2).coerceIn(0f, 1f)
        return a + ab * t
    }

    private fun dist(a: Vector2, b: Vector2): Float {
        val dx = a.data[0] - b.data[0]
        val dz = a.data[1] - b.data[1]
        // Straight-line distance in the (x, z) plane.
        return sqrt(dx * dx + dz * dz)
    }
}
