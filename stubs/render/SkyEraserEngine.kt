// Stand-in for the sky-eraser renderer's engine (render): the pixi renderer and the listeners told when the GL surface is created.
package render

import rs.lib.mp.pixi.PixiRenderer

class SkyEraserEngine {
    val renderer = PixiRenderer()
    private val surfaceCreatedListeners = ArrayList<() -> Unit>()

    fun addSurfaceCreatedListener(listener: () -> Unit) {
        surfaceCreatedListeners.add(listener)
    }

    fun removeSurfaceCreatedListener(listener: () -> Unit) {
        surfaceCreatedListeners.remove(listener)
    }

    fun surfaceCreated() {
        for (listener in surfaceCreatedListeners.toList()) listener()
    }
}
