// Stand-in for the engine's base actor (rs.lib.mp.gl.actor): a display container holding its content, with a world
// position (x, y height, z depth) and a direction (1 left, 2 right) that reports its changes; onTap hears the taps the
// host delivers, onDisposed the dispose.
package rs.lib.mp.gl.actor

import rs.core.event.Signal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

open class BaseActor(content: DisplayObject) : Container() {
    val onDirectionChange = Signal()
    val onTap = Signal()
    val onDisposed = Signal()

    var content: DisplayObject = content
        set(value) {
            if (field.parent == this) removeChild(field)
            field = value
            addChild(value)
        }

    // Callers use both the property and the get/set forms, so the property accessors get other JVM names.
    @get:JvmName("worldX_") @set:JvmName("worldX_")
    var worldX = 0f
        set(value) {
            field = value
            onWorldPositionChange()
        }
    @get:JvmName("worldY_") @set:JvmName("worldY_")
    var worldY = 0f
        set(value) {
            field = value
            onWorldPositionChange()
        }
    @get:JvmName("worldZ_") @set:JvmName("worldZ_")
    var worldZ = 0f
        set(value) {
            field = value
            onWorldPositionChange()
        }
    @get:JvmName("direction_") @set:JvmName("direction_")
    var direction = 1
        set(value) {
            if (field == value) return
            field = value
            onDirectionChange.dispatch(this)
        }

    init {
        addChild(content)
    }

    fun getWorldX(): Float = worldX
    fun setWorldX(value: Float) {
        worldX = value
    }
    fun getWorldY(): Float = worldY
    fun setWorldY(value: Float) {
        worldY = value
    }
    fun getWorldZ(): Float = worldZ
    fun setWorldZ(value: Float) {
        worldZ = value
    }
    fun getDirection(): Int = direction
    fun setDirection(value: Int) {
        direction = value
    }

    /** Called when the world position changed; places the actor on the view. */
    protected open fun onWorldPositionChange() {
    }

    override fun dispose() {
        if (isDisposed) return
        super.dispose()
        onDisposed.dispatch(ActorEvent(this))
    }
}
