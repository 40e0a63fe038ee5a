package bike.ride

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/**
 * A bike: its display container with the crank sprite "shatun", which turns by pedalSpeed radians
 * per millisecond of pedaling.
 */
class Bike(@JvmField val pedalSpeed: Float = 0.01f) {
    private val container = Container()

    init {
        // The crank is found by this name in the container.
        container.addChild(DisplayObject().also { it.name = "shatun" })
    }

    fun getContainer(): Container = container
}
