// Stand-in for the engine's Spine actor (rs.lib.mp.gl.actor): a landscape actor whose content is a Spine object;
// RotationMode names the engine's rotation modes (the character actor keeps the mode it is given).
package rs.lib.mp.gl.actor

import landscape.SceneView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class SpineActor(view: SceneView, content: DisplayObject = SpineObject(view.renderer())) : LandscapeActor(view, content) {
    enum class RotationMode { BY_DIRECTION, BY_ANIMATION }

    @get:JvmName("spineObject_")
    val spineObject: SpineObject
        get() = content as SpineObject

    fun getSpineObject(): SpineObject = spineObject
}
