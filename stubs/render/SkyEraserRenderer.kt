// Stand-in for the sky-eraser GL renderer (render): builds its stage through the factory and reports surface creation to its engine; nothing is drawn.
package render

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.mp.pixi.Stage

class SkyEraserRenderer(name: String, view: GLSurfaceView, factory: Stage.Factory) : GLSurfaceView.Renderer {
    val engine = SkyEraserEngine()
    var stage: Stage? = factory.createRenderer(engine.renderer)
        private set

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        engine.surfaceCreated()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {}

    override fun onDrawFrame(gl: GL10?) {}

    fun dispose() {
        stage = null
    }
}
