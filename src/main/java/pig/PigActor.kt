package pig

import actors.Actor
import geom.Vector2
import landscape.SceneView
import kotlin.math.abs

/**
 * The pig. It is hidden until a scene (the pursuit, the sledding) places it and plays its clips.
 */
class PigActor(view: SceneView) : Actor(view) {
    init {
        name = "pig"
        setAtlasName("pig")
        setSkeletonFiles(arrayOf("pig.skel"))
        setDefaultAnimation("walk/default")
        // Kept hidden here, so the pig shows only once a scene makes it visible.
        isVisible = false
    }

    /** Mirrors the pig's skeleton on top of its facing. */
    fun setFlipX(flip: Boolean) {
        // Takes the magnitude first, so repeated calls with the same flag keep the same facing
        // instead of toggling it.
        spineObject.setScaleX(if (flip) -abs(spineObject.scale) else abs(spineObject.scale))
    }

    /** Puts the pig at world x and z. */
    fun setWorldPosition(xz: Vector2) {
        worldX = xz[0]
        worldZ = xz[1]
    }
}
