// Stand-in for the engine's landscape (landscape.Landscape): the base of a landscape the host shows. The host
// initialises it with its context, renderer and folder (doInit builds the parts, then setupCamera), collects its
// load tasks, attaches it, plays it, updates it every frame, delivers scenarios, keys, info changes, video shots and
// tracks, and at the end detaches and disposes it once.
package landscape

import light.LightSource
import rs.core.event.Signal
import rs.core.task.CompositeTask
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.KeyboardEvent
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

abstract class Landscape {
    private var contextValue: LandscapeContext? = null
    private var rendererValue: PixiRenderer? = null
    private var directory = ""
    private var sceneView: SceneView? = null
    private var play = false
    private var attached = false
    private var disposed = false

    @get:JvmName("info_")
    val info = LandscapeInfo()
    /** The UI atlas, once its task is set. */
    var uiAtlasTask: AtlasLoadTask? = null
        private set
    /** Dispatched when the actions the landscape offers change. */
    val onActionsChange = Signal()
    /** The stage the landscape is attached to, or null. */
    var stage: Stage? = null
        private set

    @get:JvmName("context_")
    val context: LandscapeContext
        get() = contextValue ?: error("landscape is not initialised")

    @get:JvmName("projector_")
    val projector: Camera
        get() = getSceneView().camera()

    @get:JvmName("view_")
    val view: SceneView
        get() = getSceneView()

    val landscapeView: SceneView
        get() = getSceneView()

    val mainView: SceneView
        get() = getSceneView()

    private val lightSource = LightSource()
    /** Orders the parts' display objects by distance. */
    internal val partLayers = LayerManager()

    fun getContext(): LandscapeContext = context

    fun getInfo(): LandscapeInfo = info

    fun getProjector(): Camera = projector

    fun getRenderer(): PixiRenderer = rendererValue ?: error("landscape is not initialised")

    fun getDirectory(): String = directory

    fun getSceneView(): SceneView = sceneView ?: error("landscape has no scene view")

    fun getView(): SceneView = view

    fun getModel(): LandscapeModel = context.model

    fun getLightSource(): LightSource = lightSource

    fun setSceneView(view: SceneView) {
        sceneView = view
    }

    fun setUiAtlasTask(task: AtlasLoadTask) {
        uiAtlasTask = task
    }

    fun isPlay(): Boolean = play

    fun init(context: LandscapeContext, renderer: PixiRenderer, directory: String) {
        contextValue = context
        rendererValue = renderer
        this.directory = directory
        doInit()
        getSceneView().root.init()
        setupCamera()
    }

    /** The tasks to run before attaching: each part's preload task, then the landscape's own. */
    fun createLoadTask(): CompositeTask {
        val task = CompositeTask()
        getSceneView().root.addPreloadTasks(task)
        addLoadTask(task)
        return task
    }

    /** Puts the parts on [stage] and attaches them. */
    fun attach(stage: Stage) {
        if (attached) return
        attached = true
        this.stage = stage
        stage.addChild(getSceneView().root.container)
        getSceneView().root.attach()
    }

    fun detach() {
        if (!attached) return
        attached = false
        val root = getSceneView().root
        root.detach()
        root.container.parent?.removeChild(root.container)
        stage = null
    }

    fun setPlay(play: Boolean) {
        if (this.play == play) return
        this.play = play
        getSceneView().root.setPlay(play)
        doPlayChange(play)
    }

    /** Called by the host every frame. */
    fun update() {
        onUpdate()
    }

    fun runScenario(scenarioId: String?): Boolean = getSceneView().root.runScenario(scenarioId)

    fun keyEvent(e: KeyboardEvent) {
        getSceneView().root.keyEvent(e)
    }

    fun dispose() {
        if (disposed) return
        detach()
        disposed = true
        doDispose()
    }

    protected abstract fun doInit()

    protected open fun doDispose() {
        sceneView?.root?.dispose()
    }

    protected open fun doPlayChange(play: Boolean) {
    }

    protected open fun onUpdate() {
    }

    /** Sets the scene view's camera; called after doInit. */
    protected open fun setupCamera() {
    }

    protected open fun addLoadTask(parent: CompositeTask) {
    }

    /** An id the landscape's life is bound to; 0 for none. */
    open fun getLifeSpan(): Long = 0L

    /** Starts the video shot [shotId]; [callback] runs once it has started. */
    open fun startVideoShot(shotId: String, callback: () -> Unit) {
        callback()
    }

    open fun playTrack(trackId: String) {
    }

    /** The ids of the actions the landscape offers now. */
    open fun getActions(): List<String> = emptyList()

    protected open fun onLandscapeChanged(delta: LandscapeInfoDelta) {
    }
}
