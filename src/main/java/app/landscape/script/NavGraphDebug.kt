/*
 * Draws a debug overlay of the village walking graph, and builds that graph the first time
 * anything reads it. The graph is a fixed table of integer node ids with positions whose first
 * component is world x and second is world z, partly derived from heights on the VillageLandscape
 * companion, then joined by edges. updateVisibility follows the "show_nav_graph" flag. The first
 * time the flag turns on, it adds one faint line actor per edge and one labelled dot actor per
 * node to the actors container. Later toggles find those actors by name and only flip their
 * visibility.
 */
package app.landscape.script

import font.FontManager
import geom.Vector2
import navigation.NavGrid
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.Line
import text.TextFieldFactory
import text.TextStyle
import yo.lib.mp.gl.landscape.actor.LandscapeActor

internal class NavGraphDebug(private val landscape: VillageLandscape) {
    /**
     * Starts false, so a first call while the flag is off returns at once and neither builds the
     * graph nor creates actors.
     */
    private var debugVisible = false
    /**
     * Lazy, so the fixed table is built once, on the first read by the overlay or by any other
     * caller.
     */
    val graph: NavGrid by lazy { buildGraph() }

    fun updateVisibility() {
        val show = landscape.info.getBoolean("show_nav_graph")
        // Only a change of the flag gets past here, so the child scan below runs on toggles, not
        // on every call.
        if (debugVisible == show) return
        debugVisible = show
        val root = landscape.mainView.actorsContainer
        var found = false
        // Shows or hides actors made on an earlier toggle; found records whether any exist, which
        // decides whether new ones must be created.
        for (child in root.children) {
            val n = child.getName()
            if (n == "debug_edge" || n == "debug_node") {
                child.setVisible(show)
                found = true
            }
        }
        // Actors are created only once, so graph changes made after this point are never redrawn;
        // later toggles reuse the existing actors.
        if (show && !found) {
            val proj = landscape.projector
            val graphNow = graph
            for (i in 0 until graphNow.edgeCount()) {
                // edgeAt returns a nullable edge; a null for an index inside edgeCount stops with
                // an exception.
                val edge = graphNow.edgeAt(i) ?: error("Required value was null.")
                val fromPos = graphNow.getNode(edge.from()).position()
                val toPos = graphNow.getNode(edge.to()).position()
                val line = Line()
                line.setColor(0xFFFFFF)
                line.setAlpha(0.15f)
                // The vector's second component is world z, so each end is projected as a ground
                // point at height 0: x comes from (x, z) and y comes from (0, z).
                val from = Vector2(proj.projectX(fromPos.toArray()[0], fromPos.toArray()[1]), proj.projectY(0f, fromPos.toArray()[1]))
                val to = Vector2(proj.projectX(toPos.toArray()[0], toPos.toArray()[1]), proj.projectY(0f, toPos.toArray()[1]))
                line.setStart(from)
                line.setEnd(to)
                line.setLineWidth(1f)
                // Wrapping the line in a LandscapeActor lets it sit in the same container as the
                // scene actors and be found by name later.
                val edgeActor = LandscapeActor(landscape.landscapeView, line)
                edgeActor.setName("debug_edge")
                root.addChild(edgeActor)
            }
            for ((id, node) in graphNow.nodeEntries()) {
                val nodePos = node.position()

                val dot = Circle()
                dot.setColor(0xFFFFFF)
                dot.setAlpha(0.15f)
                dot.radius = 15f
                val dotActor = LandscapeActor(landscape.landscapeView, dot)
                dotActor.setName("debug_node")
                // Unlike the edges, which use projected screen points, dots are placed by world
                // coordinates on the ground (y 0) and take part in z-order updates.
                dotActor.setZOrderUpdateEnabled(true)
                dotActor.setWorldX(nodePos.toArray()[0])
                dotActor.setWorldY(0f)
                dotActor.setWorldZ(nodePos.toArray()[1])
                root.addChild(dotActor)

                val style = TextStyle(FontManager.defaultFont, 25)
                val label = TextFieldFactory.create(style)
                label.setText(id.toString())
                // The label is offset from the dot's origin; with radius 15 it sits at x -7.5 and
                // y -11.25.
                label.setX(-dot.radius / 2)
                label.setY(-dot.radius * 6 / 8)
                label.setPivotY(dot.pivotY)
                label.setColor(0)
                label.setAlpha(0.7f)
                label.validate()
                dotActor.addChild(label)
            }
        }
    }

    // Walkable paths: nodes are world (x, z) positions, edges connect them.
    private fun buildGraph(): NavGrid {
        val g = NavGrid()
        val landscapeCompanion = VillageLandscape
        val sandY = landscapeCompanion.sandY
        // Ground-level nodes sit 2 units above sandY; nodes at sandY itself, such as 23 and 1, lie
        // exactly on it.
        val groundY = 2f + sandY

        // Ids are not sequential and the edges below refer to them, so any id change must be made
        // in both places.
        g.addNode(24, Vector2(-1249.9999f, groundY))
        g.addNode(5,  Vector2(-220f,       sandY + 30f))
        g.addNode(0,  Vector2(-31.249998f, groundY))
        g.addNode(23, Vector2(31.249998f,  sandY))
        g.addNode(1,  Vector2(218.74998f,  sandY))
        g.addNode(21, Vector2(640.62494f,  groundY))
        g.addNode(22, Vector2(1437.4999f,  groundY))
        g.addNode(35, Vector2(-650f,       120f + sandY))
        g.addNode(33, Vector2(-820f,       76f + sandY))

        // Rows of nodes share a derived z: parking nodes use farY minus 200, and the river rows
        // are offsets from riverY.
        val parkingY = landscapeCompanion.farY - 200f
        val riverMidY = landscapeCompanion.riverY
        val riverHigherY = 140f + riverMidY

        g.addNode(12, Vector2(-460f,       riverHigherY))
        g.addNode(14, Vector2(-510f,       260f + riverMidY))
        g.addNode(15, Vector2(-510f,       parkingY))
        g.addNode(20, Vector2(234.37498f,  riverHigherY))
        g.addNode(13, Vector2(249.99998f,  240f + riverMidY))
        g.addNode(11, Vector2(218.74998f,  parkingY))
        g.addNode(42, Vector2(328.12497f,  parkingY))
        g.addNode(10, Vector2(-437.49997f, parkingY))
        g.addNode(29, Vector2(517.18744f,  parkingY))
        g.addNode(30, Vector2(703.12494f,  parkingY))
        g.addNode(31, Vector2(1249.9999f,  10f + parkingY))
        // Offsets are added to parkingY; for example, a parkingY of 800 puts yardLowY at 820 and
        // westParkingY at 830.
        val yardLowY = 20f + parkingY
        g.addNode(32, Vector2(2812.4998f,  yardLowY))
        val westParkingY = 30f + parkingY
        g.addNode(37, Vector2(-1312.4999f, westParkingY))
        g.addNode(43, Vector2(-650f,       parkingY))
        g.addNode(38, Vector2(-1718.7499f, westParkingY))
        g.addNode(39, Vector2(-2343.7498f, westParkingY))
        val riverUpperY = riverMidY + 80f
        g.addNode(25, Vector2(390.62497f,  riverUpperY))
        g.addNode(26, Vector2(499.99997f,  riverUpperY))
        g.addNode(27, Vector2(0f,          yardLowY))
        g.addNode(28, Vector2(993.74994f,  parkingY))
        val groundLowerY = riverMidY - 80f
        g.addNode(9,  Vector2(-281.24997f, riverMidY))
        g.addNode(34, Vector2(-218.74998f, riverMidY))
        g.addNode(2,  Vector2(93.74999f,   riverMidY))
        g.addNode(3,  Vector2(180f,        riverMidY))
        g.addNode(18, Vector2(270f,        groundLowerY))
        g.addNode(40, Vector2(380f,        groundLowerY))
        g.addNode(7,  Vector2(-270f,       sandY + 100f))
        g.addNode(8,  Vector2(-470f,       riverMidY - 180f))
        g.addNode(36, Vector2(-499.99997f, 0f + riverMidY))
        // This is the only node with a fixed z, 1100, rather than one derived from the companion
        // heights.
        g.addNode(44, Vector2(-1400f,      1100f))
        g.addNode(45, Vector2(-359.37497f, riverMidY))

        // Each connection is listed once as a pair of ids, and every id used here was added above.
        g.addEdge(0, 23)
        g.addEdge(23, 1)
        g.addEdge(1, 21)
        g.addEdge(21, 22)
        g.addEdge(0, 2)
        g.addEdge(2, 3)
        g.addEdge(3, 1)
        g.addEdge(24, 5)
        g.addEdge(5, 0)
        g.addEdge(5, 7)
        g.addEdge(5, 8)
        g.addEdge(7, 9)
        g.addEdge(8, 36)
        g.addEdge(12, 43)
        g.addEdge(9, 45)
        g.addEdge(45, 36)
        g.addEdge(36, 43)
        g.addEdge(36, 44)
        g.addEdge(9, 34)
        g.addEdge(34, 2)
        g.addEdge(3, 18)
        g.addEdge(18, 40)
        g.addEdge(8, 35)
        g.addEdge(35, 33)
        g.addEdge(45, 12)
        g.addEdge(12, 14)
        g.addEdge(14, 15)
        g.addEdge(15, 10)
        g.addEdge(10, 11)
        g.addEdge(15, 11)
        g.addEdge(11, 42)
        g.addEdge(42, 29)
        g.addEdge(29, 30)
        g.addEdge(30, 31)
        g.addEdge(31, 32)
        g.addEdge(15, 43)
        g.addEdge(43, 37)
        g.addEdge(37, 38)
        g.addEdge(38, 39)
        g.addEdge(11, 13)
        g.addEdge(42, 20)
        g.addEdge(13, 20)
        g.addEdge(20, 3)
        g.addEdge(3, 25)
        g.addEdge(20, 25)
        g.addEdge(25, 26)

        return g
    }

    companion object {
    }
}
