// Stand-in for the engine's scene camera and projector (landscape): maps world (x, y, z) to view pixels with the
// scene view's settings, and back. World x and height y are scaled by the view scale; depth z shrinks them by
// k(z) = (focusZ / z')^(1 / perspective), z' = focusZ + (z - focusZ) * depthScale, so k is 1 at the focus depth.
// The ground (y = 0) at the focus depth lies at the camera's y; far away it nears the horizon.
package landscape

import geom.ColorTransform
import geom.Vector2
import kotlin.math.pow

class Camera(private val view: SceneView) {
    /** For stills: the view point the camera is turned to (update, then commit). */
    var target = Vector2(0f, 0f)
    /** For stills: the field of view in degrees. */
    var fov = 60f
    private var shiftX = 0f

    fun getWidth(): Float = view.getWidth()

    fun getHeight(): Float = view.viewport.height

    /** Works out the shift that brings [target] to the middle of the view. */
    fun update() {
        shiftX = target[0] - getWidth() / 2
    }

    /** Applies the shift worked out by update to the scene view's camera. */
    fun commit() {
        view.cameraSettings.x += shiftX
        shiftX = 0f
    }

    /** How much depth [z] shrinks what lies there (1 at the focus depth). */
    fun depthFactor(z: Float): Float {
        val zz = (view.focusZ + (z - view.focusZ) * view.depthScale).coerceAtLeast(1f)
        return (view.focusZ / zz).pow(1f / view.perspective)
    }

    fun projectX(x: Float, z: Float): Float {
        val cam = view.cameraSettings
        return cam.centerX + (x * view.scale - cam.x - cam.centerX) * depthFactor(z)
    }

    fun projectY(y: Float, z: Float): Float {
        val horizon = view.horizonY * view.scale
        return horizon + (view.cameraSettings.y - horizon - y * view.scale) * depthFactor(z)
    }

    /** The view point of world point [p] = (x, y, z). */
    fun project(p: ColorTransform): Vector2 = Vector2(projectX(p[0], p[2]), projectY(p[1], p[2]))

    fun unprojectX(x: Float, z: Float): Float {
        val cam = view.cameraSettings
        return ((x - cam.centerX) / depthFactor(z) + cam.x + cam.centerX) / view.scale
    }

    fun unprojectY(y: Float, z: Float): Float {
        val horizon = view.horizonY * view.scale
        return (view.cameraSettings.y - horizon - (y - horizon) / depthFactor(z)) / view.scale
    }

    /** The depth whose ground (y = 0) lies at view y [y]. */
    fun depthForImageY(y: Float): Float {
        val horizon = view.horizonY * view.scale
        val k = (y - horizon) / (view.cameraSettings.y - horizon)
        val zz = view.focusZ / k.pow(view.perspective)
        return view.focusZ + (zz - view.focusZ) / view.depthScale
    }
}
