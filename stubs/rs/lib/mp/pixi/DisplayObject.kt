// Stand-in for the engine's display object (rs.lib.mp.pixi): a node of the display tree with name and name hash,
// position, pivot, scale, rotation, alpha and visibility; local<->global follows the parents' transforms. Nothing is drawn.
package rs.lib.mp.pixi

import geom.Vector2
import kotlin.math.cos
import kotlin.math.sin

open class DisplayObject {
    // Callers use both the property and the get/set forms, so the property accessors get other JVM names.
    @get:JvmName("name_") @set:JvmName("name_")
    var name: String? = null
        set(value) {
            field = value
            nameHash = hashName(value)
        }
    var nameHash: Int = 0
        private set

    @get:JvmName("x_") @set:JvmName("x_")
    var x = 0f
    @get:JvmName("y_") @set:JvmName("y_")
    var y = 0f
    var pivotX = 0f
    @get:JvmName("pivotY_") @set:JvmName("pivotY_")
    var pivotY = 0f
    private var scaleX = 1f
    private var scaleY = 1f
    @get:JvmName("rotation_") @set:JvmName("rotation_")
    var rotation = 0f
    @get:JvmName("alpha_") @set:JvmName("alpha_")
    var alpha = 1f
    @get:JvmName("visible_") @set:JvmName("visible_")
    var isVisible = true

    /** The uniform scale; reads scaleX. */
    @get:JvmName("scale_") @set:JvmName("scale_")
    var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }

    /** 8 floats: red, green, blue, alpha multipliers, then their offsets. */
    @get:JvmName("colorTransform_") @set:JvmName("colorTransform_")
    var colorTransform: FloatArray? = null

    var parent: Container? = null
        internal set

    fun requireParent(): Container = parent ?: error("$name has no parent")
    var isDisposed = false
        private set

    /** The stage at the root of this object's tree, or null while it is not on one. */
    open val stage: Stage?
        get() = parent?.stage

    fun getName(): String? = name
    fun setName(value: String?) {
        name = value
    }
    fun getX(): Float = x
    fun setX(value: Float) {
        x = value
    }
    fun getY(): Float = y
    fun setY(value: Float) {
        y = value
    }
    fun getRotation(): Float = rotation
    fun setRotation(value: Float) {
        rotation = value
    }
    fun getAlpha(): Float = alpha
    fun setAlpha(value: Float) {
        alpha = value
    }
    fun isVisible(): Boolean = isVisible
    open fun setVisible(value: Boolean) {
        isVisible = value
    }
    fun getScale(): Float = scale
    open fun setScale(value: Float) {
        scale = value
    }
    fun setScaleX(value: Float) {
        scaleX = value
    }
    fun setScaleY(value: Float) {
        scaleY = value
    }
    fun setPivotY(value: Float) {
        pivotY = value
    }

    /** The colour transform to edit in place; starts as identity. Hand it back with [setColorTransform]. */
    fun requestColorTransform(): FloatArray =
        colorTransform ?: floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f).also { colorTransform = it }

    fun setColorTransform(value: FloatArray?) {
        colorTransform = value
    }

    fun applyColorTransform() {
    }

    /** Maps a point of this object's space into the stage's (root's) space. */
    fun localToGlobal(px: Float, py: Float): FloatArray {
        val c = cos(rotation)
        val s = sin(rotation)
        val lx = (px - pivotX) * scaleX
        val ly = (py - pivotY) * scaleY
        val gx = x + c * lx - s * ly
        val gy = y + s * lx + c * ly
        return parent?.localToGlobal(gx, gy) ?: floatArrayOf(gx, gy)
    }

    /** Maps a point of the stage's (root's) space into this object's space. */
    fun globalToLocal(gx: Float, gy: Float): FloatArray {
        val p = parent?.globalToLocal(gx, gy) ?: floatArrayOf(gx, gy)
        val c = cos(rotation)
        val s = sin(rotation)
        val dx = p[0] - x
        val dy = p[1] - y
        return floatArrayOf((c * dx + s * dy) / scaleX + pivotX, (-s * dx + c * dy) / scaleY + pivotY)
    }

    fun localToGlobal(p: Vector2): Vector2 = localToGlobal(p[0], p[1]).let { Vector2(it[0], it[1]) }

    fun globalToLocal(p: Vector2): Vector2 = globalToLocal(p[0], p[1]).let { Vector2(it[0], it[1]) }

    /** globalToLocal into [out], which it returns. */
    fun globalToLocal(p: Vector2, out: Vector2): Vector2 = globalToLocal(p[0], p[1]).let {
        out[0] = it[0]
        out[1] = it[1]
        out
    }

    /** Detaches this object from its parent and releases it, once. */
    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        parent?.removeChild(this)
        doDispose()
    }

    protected open fun doDispose() {
    }

    internal open fun stageAdded() {
        doStageAdded()
    }

    internal open fun stageRemoved() {
        doStageRemoved()
    }

    protected open fun doStageAdded() {
    }

    protected open fun doStageRemoved() {
    }

    companion object {
        /** The engine's hash of a display-object name (0 for none). */
        @JvmStatic
        fun hashName(name: String?): Int = name?.hashCode() ?: 0
    }
}
