// Stand-in for the engine's landscape actor (yo.lib.mp.gl.landscape.actor): a scene actor of a landscape view. In
// coordinate space 0 (world) its world position is projected onto the view with the view's camera; in space 1
// (local) world x and y are its position in its parent. Its physics shapes and joints are kept, not simulated.
package yo.lib.mp.gl.landscape.actor

import geom.Vector2
import landscape.SceneView
import rs.lib.mp.gl.actor.SceneActor
import rs.lib.mp.pixi.DisplayObject

open class LandscapeActor(private val view: SceneView, content: DisplayObject) : SceneActor(content) {
    var isZOrderUpdateEnabled = false
        private set
    var coordinateSpace = 0
        private set
    /** Torque applied to the physics body since its shapes were removed. */
    var torque = 0f
        private set
    private val physicsBody = ArrayList<Long>()
    private var lastShape = 0L

    fun setZOrderUpdateEnabled(value: Boolean) {
        isZOrderUpdateEnabled = value
    }

    fun setCoordinateSpace(value: Int) {
        coordinateSpace = value
        onWorldPositionChange()
    }

    fun getWorldPositionXY(): Vector2 = Vector2(worldX, worldY)

    fun setWorldPositionXY(p: Vector2) {
        worldX = p[0]
        worldY = p[1]
    }

    override fun onWorldPositionChange() {
        if (coordinateSpace == 1) {
            x = worldX
            y = worldY
            return
        }
        val camera = view.camera()
        x = camera.projectX(worldX, worldZ)
        y = camera.projectY(worldY, worldZ)
    }

    fun applyTorque(value: Float) {
        torque += value
    }

    private fun newShape(): Long = (++lastShape).also { physicsBody.add(it) }

    fun addConvexShape(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float): Long = newShape()

    fun addRopeShape(length: Float, width: Float, anchor: Vector2, density: Float, fixStart: Boolean, fixEnd: Boolean): Collection<Long> =
        listOf(newShape())

    fun addRopeShape(length: Float, width: Float, anchor: Vector2, density: Float, fixStart: Boolean): Collection<Long> =
        listOf(newShape())

    fun addJointBall(other: LandscapeActor, bodyA: Int, bodyB: Int, anchorA: Vector2, anchorB: Vector2): Long = newShape()

    fun removeShape() {
        physicsBody.clear()
        torque = 0f
    }

    /** The handles of the physics bodies (shapes and joints) added so far. */
    fun getPhysicsBody(): List<Long> = physicsBody
}
