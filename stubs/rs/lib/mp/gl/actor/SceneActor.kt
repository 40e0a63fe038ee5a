// Stand-in for the engine's scene actor (rs.lib.mp.gl.actor): a GL actor that lives in a scene.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject

open class SceneActor(content: DisplayObject) : GlActor(content)
