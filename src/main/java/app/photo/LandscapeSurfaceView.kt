/*
 * An OpenGL ES 2 surface view that renders continuously through a SkyEraserRenderer, whose stage
 * is an App built by the nested factory. When the renderer's engine reports surface creation,
 * surfaceCreated is set and onSurfaceCreated is dispatched. release detaches that listener and
 * disposes the renderer.
 */
package app.photo

import android.content.Context
import android.opengl.GLSurfaceView
import eraser.App
import render.SkyEraserRenderer
import rs.core.event.Signal
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage

class LandscapeSurfaceView(context: Context) : GLSurfaceView(context) {
    private var paused = false
    var surfaceCreated = false
    var onSurfaceCreated: Signal = Signal()
    /**
     * Held as one reference so that release removes the same listener instance that init added.
     */
    private val surfaceCreatedCallback = ::markSurfaceCreated
    var renderer: SkyEraserRenderer

    init {
        setEGLContextClientVersion(2)
        renderer = SkyEraserRenderer("skyeraser", this, RendererFactory())
        renderer.engine.addSurfaceCreatedListener(surfaceCreatedCallback)
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    private fun markSurfaceCreated() {
        surfaceCreated = true
        onSurfaceCreated.dispatch()
    }

    fun release() {
        renderer.engine.removeSurfaceCreatedListener(surfaceCreatedCallback)
        renderer.dispose()
    }

    override fun onPause() {
        paused = true
        super.onPause()
    }

    override fun onResume() {
        if (paused) {
            paused = false
        }
        super.onResume()
    }

    private class RendererFactory : Stage.Factory {
        override fun createRenderer(renderer: PixiRenderer): Stage {
            return App(renderer)
        }
    }
}
