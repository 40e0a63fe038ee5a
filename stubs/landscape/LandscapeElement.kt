// Stand-in for the engine's landscape element (landscape.LandscapeElement): a part of a landscape, with its own
// display container (inside its parent's) and sub-parts. Parts reach the landscape through their parent (or are
// given it); the landscape initialises, preloads, attaches, plays, pauses, detaches and disposes them, parent
// first, and hands scenarios and keys down the tree. Settings common to parts (depth z, far z, ids, visibility,
// interactivity) are kept here.
package landscape

import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.KeyboardEvent
import rs.lib.mp.pixi.PixiRenderer

open class LandscapeElement(val name: String) {
    constructor() : this("")

    constructor(landscape: Landscape, path: String) : this(path) {
        owner = landscape
    }

    private var owner: Landscape? = null
    var parent: LandscapeElement? = null
        private set
    private val parts = ArrayList<LandscapeElement>()
    private var initialised = false

    @get:JvmName("container_")
    val container = Container().also { it.name = name }
    var isAttached = false
        private set
    var isDisposed = false
        private set
    var isPlay = false
        private set
    var isInteractive = false
        private set
    var id: String? = null
        private set
    var parentId: String? = null
        private set
    /** Depth of the part. */
    var z = 0f
        private set
    /** Depth beyond which the part is not drawn. */
    var farZ = Float.POSITIVE_INFINITY
        private set

    val landscape: Landscape
        get() = owner ?: parent?.landscape ?: error("$name is not in a landscape")

    val view: SceneView
        get() = landscape.getSceneView()

    val renderer: PixiRenderer
        get() = landscape.getRenderer()

    fun getContainer(): Container = container

    /** The scale of the landscape's vector art: the view scale. */
    fun getVectorScale(): Float = view.getScale()

    fun getLayerManager(): LayerManager = landscape.partLayers

    internal fun setOwner(landscape: Landscape) {
        owner = landscape
    }

    fun add(part: LandscapeElement) {
        part.parent = this
        parts.add(part)
        container.addChild(part.container)
        if (initialised) part.init()
        if (isAttached) part.attach()
    }

    fun addPart(part: LandscapeElement) {
        add(part)
    }

    fun setZ(value: Float) {
        z = value
    }

    fun setFarZ(value: Float) {
        farZ = value
    }

    fun setId(value: String) {
        id = value
    }

    fun setParentId(value: String?) {
        parentId = value
    }

    fun setInteractive(value: Boolean) {
        isInteractive = value
    }

    fun setVisible(value: Boolean) {
        container.setVisible(value)
    }

    internal fun init() {
        if (initialised) return
        initialised = true
        doInit()
        for (part in parts.toList()) part.init()
    }

    internal fun addPreloadTasks(parent: CompositeTask) {
        doCreatePreloadTask()?.let { parent.add(it) }
        for (part in parts) part.addPreloadTasks(parent)
    }

    internal fun attach() {
        if (isAttached) return
        isAttached = true
        for (part in parts.toList()) part.attach()
        doAfterAttach()
    }

    internal fun detach() {
        if (!isAttached) return
        doDetach()
        for (part in parts.toList()) part.detach()
        isAttached = false
    }

    internal fun setPlay(play: Boolean) {
        isPlay = play
        doPauseChange(!play)
        for (part in parts.toList()) part.setPlay(play)
    }

    /** True when this part or one of its sub-parts handled [scenarioId]. */
    fun runScenario(scenarioId: String?): Boolean =
        doRunScenario(scenarioId) || parts.toList().any { it.runScenario(scenarioId) }

    internal fun keyEvent(e: KeyboardEvent) {
        doKeyEvent(e)
        for (part in parts.toList()) part.keyEvent(e)
    }

    /** Disposes the sub-parts, then this part, once. */
    fun dispose() {
        if (isDisposed) return
        if (isAttached) detach()
        for (part in parts.toList()) part.dispose()
        doDispose()
        isDisposed = true
    }

    protected open fun doInit() {
    }

    /** A task to finish before the landscape is attached, or null. */
    protected open fun doCreatePreloadTask(): Task? = null

    protected open fun doAfterAttach() {
    }

    protected open fun doDetach() {
    }

    protected open fun doPauseChange(paused: Boolean) {
    }

    protected open fun doRunScenario(scenarioId: String?): Boolean = false

    protected open fun doKeyEvent(e: KeyboardEvent) {
    }

    protected open fun doDispose() {
        container.dispose()
    }
}
