// Stand-in for the engine's viewport of a scene view (landscape): its size in view pixels.
package landscape

import rs.lib.mp.pixi.Rectangle

class Viewport(@JvmField var width: Float, @JvmField var height: Float) {
    val bounds: Rectangle
        get() = Rectangle(0f, 0f, width, height)

    fun getWidth(): Float = width
}
