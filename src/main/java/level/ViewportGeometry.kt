package level

import landscape.SceneView

/**
 * Where the village view's picture ends, in world units, as the scene view's camera projects it.
 */
class ViewportGeometry(private val view: SceneView) {
    /** The world x of the view's right edge on the ground at the focus depth. */
    fun rightEdge(): Float = view.camera().unprojectX(view.getWidth(), view.focusZ)
}
