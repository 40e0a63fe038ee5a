// Stand-in for the engine's layer manager (landscape): puts display objects into a container in depth order, the
// farthest first (drawn behind), remembering the distance each was added at.
package landscape

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import java.util.WeakHashMap

class LayerManager {
    private val distances = WeakHashMap<DisplayObject, Float>()

    fun addChildAtDistance(container: Container, child: DisplayObject, distance: Float) {
        distances[child] = distance
        // The children nearer than the new one come off and go back on after it, so the order stays far to near.
        val nearer = container.getChildren().filter { (distances[it] ?: Float.POSITIVE_INFINITY) < distance }
        for (c in nearer) container.removeChild(c)
        container.addChild(child)
        for (c in nearer) container.addChild(c)
    }
}
