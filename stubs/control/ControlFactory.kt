// Stand-in for the engine's control factory (control.ControlFactory): makes the lazy control of a renderer.
package control

import rs.lib.mp.pixi.PixiRenderer

object ControlFactory {
    fun create(renderer: PixiRenderer): LazyControl = LazyControl(renderer)
}
