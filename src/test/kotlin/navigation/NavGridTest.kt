/*
 * Builds a five-node NavGrid where node 4 has no edges, then checks the node lists findPath
 * returns, in both directions and with a blocked node.
 */
package navigation

import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Test

class NavGridTest {
    // 0 - 1 - 2 along the road, with a detour 0 - 3 - 2 through the yard.
    private val grid = NavGrid().apply {
        addNode(0, Vector2(0f, 0f))
        addNode(1, Vector2(100f, 0f))
        addNode(2, Vector2(200f, 0f))
        addNode(3, Vector2(100f, 300f))
        addNode(4, Vector2(500f, 500f))
        addEdge(0, 1)
        addEdge(1, 2)
        addEdge(0, 3)
        addEdge(3, 2)
    }

    @Test
    fun routeTakesTheShortestWayAndAvoidsBlockedNodes() {
        assertEquals(listOf(0, 1, 2), grid.findPath(0, 2))
        assertEquals(listOf(2, 1, 0), grid.findPath(2, 0))
        // The search through withBlockedNodes(listOf(1)) cannot pass node 1, which leaves only the
        // detour through 3.
        assertEquals(listOf(0, 3, 2), grid.withBlockedNodes(listOf(1)).findPath(0, 2))
    }

    @Test
    fun unreachableOrUnknownNodesGiveNoRoute() {
        // Node 4 has no edges and node 9 was never added, so both give an empty list. A start
        // equal to the goal gives a one-node path.
        assertEquals(emptyList<Int>(), grid.findPath(0, 4))
        assertEquals(emptyList<Int>(), grid.findPath(0, 9))
        assertEquals(listOf(1), grid.findPath(1, 1))
    }
}
