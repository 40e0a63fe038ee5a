package airplane

import landscape.SceneView
import rs.lib.mp.pixi.DisplayObjectContainer
import time.Timeline
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A plane crossing the sky in view coordinates: it flies along x (direction 2 to the right, 1 to the
 * left) and disposes itself once it has left the view on the far side. Its apparent speed is its
 * speed (km/h) over its distance (m), as a share of the view width per second.
 */
class Airplane(private val landView: SceneView, val mc: DisplayObjectContainer) : LandscapeActor(landView, mc) {
    var color = 0
        private set
    var speed = 0f
        private set
    var wingScale = 1f
        private set
    var trailWidth = 0f
        private set
    var tiltAngle = 0f
        private set
    private var distanceMeters = REFERENCE_DISTANCE
    private var width = 0f
    private val tick: (Long) -> Unit = { deltaMs -> fly(deltaMs) }

    init {
        setCoordinateSpace(1)
        // Ticks until dispose removes it. A plane that is never disposed keeps moving.
        Timeline.main.add(tick)
    }

    fun setColor(value: Int) {
        color = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setWingScale(value: Float) {
        wingScale = value
    }

    fun setDistanceMeters(value: Float) {
        distanceMeters = value
    }

    fun getDistanceMeters(): Float = distanceMeters

    fun getReferenceDistance(): Float = REFERENCE_DISTANCE

    fun getBaseScale(): Float = landView.getScale()

    /** The width follows the scale and the wings; the hit area is the same box. */
    fun autoSizeAndHitArea() {
        // With BASE_WIDTH 120, scale 1 and wingScale 1, the width is 180.
        width = BASE_WIDTH * scale * (0.5f + wingScale)
    }

    fun getWidth(): Float = width

    fun setTrailWidth(value: Float) {
        trailWidth = value
    }

    fun setTiltAngle(value: Float) {
        tiltAngle = value
    }

    private fun fly(deltaMs: Long) {
        val viewWidth = landView.getWorldWidth()
        // Converts km/h to m/s, then to a share of the view per second. At 360 km/h and 1000 m
        // over a 2000-wide view, a 16 ms frame moves 3.2.
        val step = speed / 3.6f / distanceMeters * viewWidth * deltaMs / 1000f
        worldX += if (direction == 2) step else -step
        // Disposed only once the plane is half its width past the far edge, so it leaves the view
        // fully.
        if (direction == 2 && worldX > viewWidth + width / 2 || direction != 2 && worldX < -width / 2) {
            dispose()
        }
    }

    override fun dispose() {
        // Leaves the timeline before the base dispose, so no further tick reaches a disposed
        // plane.
        Timeline.main.remove(tick)
        super.dispose()
    }

    companion object {
        const val REFERENCE_DISTANCE = 1000f
        const val BASE_WIDTH = 120f
    }
}
