// Stand-in for the engine's scene view (landscape.SceneView): the view a landscape is shown through: its
// projection settings (horizon, perspective, scale, depth scale, focus depth), its camera and viewport, the root
// of the landscape's parts (whose container holds the actors), its light, and the landscape's renderer, stage,
// thread, sky, model and context, and the wind there.
package landscape

import camera.CameraSettings
import light.LightModel
import light.applyLight
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage
import threading.ThreadController
import wind.WindModel

class SceneView(val landscape: Landscape) {
    /** The part tree of the landscape; the host puts its container on the stage. */
    val root = LandscapeElement("root")
    @JvmField val viewport = Viewport(800f, 600f)
    private val lightModel = LightModel()
    /** Device pixels per view pixel (set by the host). */
    @JvmField var pixelRatio = 1f
    private val camera = Camera(this)
    @get:JvmName("windModel_")
    private val windModel by lazy { WindModel().also { it.setContext(context); it.setPlay(true) } }

    /** Horizon height above the top of the view, in scene units. */
    var horizonY = 0f
        private set
    var perspective = 1f
        private set
    @get:JvmName("scale_")
    var scale = 1f
        private set
    var depthScale = 1f
        private set
    var focusZ = 1000f
        private set
    var cameraSettings = CameraSettings()
        private set

    val renderer: PixiRenderer
        get() = landscape.getRenderer()

    /** The stage the landscape is attached to; its ticker times the scripts. */
    @get:JvmName("stage_")
    val stage: Stage
        get() = landscape.stage ?: error("landscape is not attached")

    /** The engine thread, which runs posted work. */
    val thread: ThreadController
        get() = ThreadController.main

    val context: LandscapeContext
        get() = landscape.context

    val sky: Sky
        get() = landscape.context.sky

    /** The container the landscape's actors are in. */
    val actorsContainer: Container
        get() = root.container

    val model: LandscapeModel
        get() = landscape.context.model

    init {
        root.setOwner(landscape)
    }

    fun camera(): Camera = camera

    fun getCamera(): Camera = camera

    fun landscape(): Landscape = landscape

    fun getWindModel(): WindModel = windModel

    fun renderer(): PixiRenderer = renderer

    fun getLightModel(): LightModel = lightModel

    /** The light as a source of colour transforms: shades [ct] in place for a layer at a distance. */
    val colorSource: ColorSource
        get() = ColorSource()

    inner class ColorSource {
        fun computeColorTransform(ct: FloatArray, distanceMeters: Float, layer: String) = lightModel.applyLight(ct, distanceMeters, layer)
    }

    fun getPixelRatio(): Float = pixelRatio

    fun getStage(): Stage = stage

    fun getViewport(): Viewport = viewport

    fun getWidth(): Float = viewport.width

    /** The view's width in world units. */
    fun getWorldWidth(): Float = viewport.width / scale

    fun setProjection(horizonY: Float, perspective: Float) {
        this.horizonY = horizonY
        this.perspective = perspective
    }

    fun getScale(): Float = scale

    fun setScale(value: Float) {
        scale = value
    }

    fun setDepthScale(value: Float) {
        depthScale = value
    }

    fun setFocusZ(value: Float) {
        focusZ = value
    }

    fun setCamera(settings: CameraSettings) {
        cameraSettings = settings
    }
}
