// Stand-in for the engine's GL actor (rs.lib.mp.gl.actor): a base actor the renderer shows. Nothing is drawn.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject

open class GlActor(content: DisplayObject) : BaseActor(content)
