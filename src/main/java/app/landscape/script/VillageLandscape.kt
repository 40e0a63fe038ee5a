/*
 * Builds and runs the village landscape scene. doInit configures the scene view and stacks hills,
 * firs, balloons, birds, pond, ground strips and the airplane spawner into a season layer. It
 * fills the WorldModel named life with the house, fence, garland, tree, pond and rocks, and
 * creates the wind model and the sound controller built on it. doDispose releases these and
 * doPlayChange forwards play state. Camera setup, UI atlas loading, video shots and tracks are
 * routed through the overrides, and the debug grid and actor trace flags are reread from the
 * landscape info on every update.
 */
package app.landscape.script

import actors.Actor
import airplane.AirplaneSpawner
import ambient.SoundController
import balloon.Balloons
import camera.CameraSettings
import util.FloatRange
import util.Settings
import garland.Garland
import geom.Vector2
import holiday.NewYearTree
import house.House
import landscape.Landscape
import landscape.SceneView
import parts.Birds
import parts.Foreground
import parts.GroundStrip
import parts.SeasonLayer
import parts.StaticItem
import resource.ResourceLoadTask
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.LineShape
import season.Seasons
import wind.WindModel
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import village.WorldModel

class VillageLandscape : Landscape() {

    /**
     * Set in doInit; any use before it, such as getLifeSpan, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var life: WorldModel
    private lateinit var balloons: Balloons
    lateinit var foreground: Foreground
    private lateinit var soundController: SoundController
    private lateinit var windModel: WindModel
    /**
     * Created with the landscape, started in doInit and disposed in doDispose; it also supplies
     * the names getActions returns.
     */
    private val seasonalActions = SeasonalActions(this)
    /**
     * Both debug flags are reloaded from the landscape info by loadShowTraceFlag, so they follow
     * info changes.
     */
    private var debugGrid = false

    private var showActorTrace = false

    val isShowActorTrace: Boolean get() = showActorTrace

    lateinit var house: House

    lateinit var newYearTree: NewYearTree

    val cameraController = CameraController(this)

    private fun loadShowTraceFlag() {
        showActorTrace = getInfo().getBoolean("show_actor_trace")
        debugGrid = getInfo().getBoolean("show_debug_grid")
    }

    /**
     * Kotlin already generates getHouse for the lateinit property, so the explicit getter gets the
     * JVM name houseOf to avoid a signature clash; newYearTreeOf below does the same.
     */
    @JvmName("houseOf")
    fun getHouse(): House = house

    @JvmName("newYearTreeOf")
    fun getNewYearTree(): NewYearTree = newYearTree

    /** Scene actors with physics shapes were disposed: the physics world forgets their bodies and joints. */
    fun onActorsDisposed() {
        // The maps are cleared whole, so entries for every body in the engine's world are dropped,
        // not only those of this landscape.
        val world = physics.PhysicsSystem.getEngine().world
        world.bodyPositions.clear()
        world.jointLengthFactors.clear()
    }

    override fun getLifeSpan(): Long {
        // Read from life, so valid only after doInit.
        return life.spineManagerId
    }

    /**
     * Draws 100 column lines at constant world x, running from depth 50 to 5050, and 100 row lines
     * at constant depth, running from x -2500 to 2500, all projected at ground height 0. For i =
     * 25, fraction 0.25 gives column x = 5000 * 0.25 - 2500 = -1250 and row depth 50 + 1250 =
     * 1300.
     */
    private fun addDebugGrid(container: Container) {
        val columnColor = 0xFF8888
        val rowColor = 0xFF0000
        val halfWidth = 2500f
        val fullWidth = halfWidth * 2
        val nearZ = 50f
        val farZ = 5050f

        for (i in 0 until 100) {
            val fraction = i / 100.0f
            val x = fullWidth * fraction + -halfWidth
            val columnStart = Vector2(x, nearZ)
            val columnEnd = Vector2(x, farZ)
            val columnGraphics = LineShape()
            columnGraphics.setColor(columnColor)
            columnGraphics.setAlpha(0.8f)
            columnGraphics.setStart(Vector2(getProjector().projectX(columnStart.values()[0], columnStart.values()[1]), getProjector().projectY(0f, columnStart.values()[1])))
            columnGraphics.setEnd(Vector2(getProjector().projectX(columnEnd.values()[0], columnEnd.values()[1]), getProjector().projectY(0f, columnEnd.values()[1])))
            columnGraphics.setThickness(0.25f)
            val columnActor = LandscapeActor(getSceneView(), columnGraphics)
            // Every line gets the same name so onUpdate can tell that the grid is already there.
            columnActor.setName("debug_gride")
            container.addChild(columnActor)

            val y = 50f + fullWidth * fraction
            val rowStart = Vector2(-halfWidth, y)
            val rowEnd = Vector2(halfWidth, y)
            val rowGraphics = LineShape()
            rowGraphics.setColor(rowColor)
            rowGraphics.setAlpha(0.8f)
            rowGraphics.setStart(Vector2(getProjector().projectX(rowStart.values()[0], rowStart.values()[1]), getProjector().projectY(0f, rowStart.values()[1])))
            rowGraphics.setEnd(Vector2(getProjector().projectX(rowEnd.values()[0], rowEnd.values()[1]), getProjector().projectY(0f, rowEnd.values()[1])))
            rowGraphics.setThickness(0.25f)
            val rowActor = LandscapeActor(getSceneView(), rowGraphics)
            rowActor.setName("debug_gride")
            container.addChild(rowActor)
        }
    }

    private fun addUiLayer(result: ResourceLoadTask, village: VillageLandscape, tasks: CompositeTask, event: TaskEvent): Unit {
        // A failed resource task adds nothing. On success the ui atlas task joins the same
        // composite task and is handed to the landscape through setUiAtlasTask.
        if (!result.isSuccess()) return
        val atlasTask = AtlasLoadTask(village.getRenderer(), village.getDirectory() + "/ui", 2)
        tasks.add(atlasTask)
        village.setUiAtlasTask(atlasTask)
    }

    override fun doDispose() {
        // Released in the reverse order of creation: sound first, which depends on the wind
        // model, then wind.
        soundController.dispose()
        windModel.dispose()
        // The actions and camera controller are stopped after sound and wind, then the base class
        // disposes. Calling this before doInit throws, as soundController and windModel are
        // lateinit.
        seasonalActions.dispose()
        cameraController.dispose()
        super.doDispose()
    }

    /**
     * Order matters here: life must exist before the fence, house and other parts are added to it,
     * and windModel must exist before the SoundController built from it at the end. The lateinit
     * fields house, newYearTree, foreground and balloons are assigned here too.
     */
    override fun doInit() {
        seasonalActions.start()
        cameraController.start()

        val sceneView = SceneView(this)
        sceneView.setProjection(15f, 2f)
        sceneView.setScale(2.0833333f)
        sceneView.setDepthScale(1f)
        sceneView.setFocusZ(1200f)
        setSceneView(sceneView)

        val seasonLayer = SeasonLayer()
        seasonLayer.setParentId(null)
        seasonLayer.setId("season")
        sceneView.root.add(seasonLayer)

        // Wind model
        windModel = WindModel().also {
            it.setContext(getContext())
            it.setPlay(isPlay())
        }

        val hillsMc = HillsLandscape()
        hillsMc.setZ(2000f)
        seasonLayer.add(hillsMc)

        val firsMc = StaticItem("firs", 800f)
        firsMc.setFarZ(1200f)
        seasonLayer.add(firsMc)

        life = WorldModel(this, "life")
        life.setInteractive(true)
        life.setFarZ(1200f)
        seasonLayer.add(life)

        balloons = Balloons("balloons", "ground")
        // With scene scale 2.0833333, the maximum balloon height is about 2.0833333 * 672 = 1400.
        balloons.setMaxHeight(sceneView.getScale() * 672)
        balloons.setZ(900f)
        seasonLayer.add(balloons)

        val birds = Birds(600f, "birds", "ground")
        birds.species = "crow"
        birds.setHeight(125f)
        birds.setZ(850f)
        seasonLayer.add(birds)

        val pond = PondWaterPart()
        pond.setFarZ(1200f)
        pond.setSeason(Seasons.Season.WINTER)
        seasonLayer.add(pond)

        val groundStripMc = GroundStrip("ground", 700f, 2000f)
        groundStripMc.isFlat = true
        groundStripMc.setFarZ(1200f)
        seasonLayer.add(groundStripMc)

        val roadMc = StaticItem("road", 700f)
        roadMc.isGround = true
        roadMc.setFarZ(1200f)
        seasonLayer.add(roadMc)

        val groundFrontMc = StaticItem("ground_front", 700f)
        groundFrontMc.isGround = true
        groundFrontMc.setFarZ(1200f)
        seasonLayer.add(groundFrontMc)

        val fenceMc = StaticItem("fence", fenceX)
        life.add(fenceMc)

        // Positions along the house: house 1220, fence 1090, well rocks 950, pond bottom 960, pond
        // top 1140 and the New Year tree 1420.
        val houseMc = House(HOUSE_X)
        houseMc.setScreenX(384.75f)
        houseMc.setScreenY(595.85f)
        life.add(houseMc)
        this.house = houseMc

        val houseGroundCoverMc = StaticItem("house_ground_cover", HOUSE_X)
        life.add(houseGroundCoverMc)

        val garlandMc = Garland("garland_mc")
        garlandMc.setZ(HOUSE_X)
        life.add(garlandMc)

        newYearTree = NewYearTree(HOUSE_X + 200f, "newyearTree", null)
        newYearTree.setScreenX(580f)
        newYearTree.setScreenY(680f)
        newYearTree.scale = 1.2f
        life.add(newYearTree)

        val wellRocksMc = StaticItem("well_rocks", HOUSE_X - 270f)
        life.add(wellRocksMc)

        val pondBottomMc = StaticItem("pond_bottom", POND_BOTTOM_X)
        pondBottomMc.setBackground(true)
        life.add(pondBottomMc)

        val pondTopMc = StaticItem("pond_top", POND_TOP_X)
        life.add(pondTopMc)

        foreground = Foreground("foreground")
        foreground.setDensity(0.9f)
        foreground.setStep(30f)
        foreground.setRangeStart(200f)
        foreground.setRangeEnd(600f)
        foreground.texturePath = "landscape/foreground/burdocks2"
        foreground.setFarZ(2000f)
        foreground.setParentId(null)
        // Lite mode hides the burdock foreground while keeping it in the scene tree.
        foreground.setVisible(!Settings.isLite)
        sceneView.root.add(foreground)

        val airplaneSpawner = AirplaneSpawner()
        airplaneSpawner.heightRange = FloatRange(500f, 628f)
        airplaneSpawner.distanceRange = FloatRange(1200f, 2000f)
        seasonLayer.add(airplaneSpawner)

        // Sound controller driven by the wind model
        soundController = SoundController(getContext(), windModel).also {
            it.setPlay(isPlay())
            it.start()
        }
    }

    companion object Constants {
        private const val PAN_Z_LIMIT = 740f
        private const val HOUSE_X = 1220f
        /**
         * HOUSE_EDGE_X is 1218, the value riverY returns; getMilkBowlWorldZ adds the second
         * DRINK_OFFSET entry to it.
         */
        private const val HOUSE_EDGE_X = HOUSE_X - 2f
        private const val POND_BOTTOM_X = HOUSE_X - 260f
        private const val POND_TOP_X = POND_BOTTOM_X + 180f

        val fenceX: Float get() = HOUSE_X - 130f
        val houseEdgeX: Float get() = HOUSE_EDGE_X
        val fenceLength: Float get() = 1700f
        /**
         * SoundPlayer fades the sounds of actors deeper than this limit.
         */
        val panZLimit: Float get() = PAN_Z_LIMIT
        /** Depth of the yard row beyond the door, where the cart road runs. */
        val sandY: Float get() = 1400f
        /** Depth of the far edge of the village; the pasture row lies 200 in front of it. */
        val farY: Float get() = 2000f
        /** Depth of the door row: the door sits at the house edge. */
        val riverY: Float get() = HOUSE_EDGE_X

        /** The cat's milk bowl stands in front of the door (node 2, in the door row). */
        fun getMilkBowlWorldZ(): Float = riverY + DrinkController.DRINK_OFFSET[1]

        /** The depth grandma is drawn at while she bends to the bowl: just in front of it. */
        fun getMilkBowlPseudoZ(): Float = getMilkBowlWorldZ() - 1f
    }

    override fun doPlayChange(play: Boolean) {
        // Play state goes to both the wind model and the sound controller it drives.
        windModel.setPlay(play)
        soundController.setPlay(play)
    }

    override fun onUpdate() {
        super.onUpdate()
        // When enabled, the grid is added once; it stays until the container is disposed.
        if (debugGrid && life.getContainer().getChildByName("debug_gride") == null) {
            addDebugGrid(life.getContainer())
        }
        // The flags are reread after the grid check, so switching show_debug_grid on draws the
        // grid one update later.
        loadShowTraceFlag()
    }

    override fun setupCamera() {
        super.setupCamera()
        val sceneView = getSceneView()
        val cam = CameraSettings()
        // Scene scale 2.0833333 gives camera x about -270.8 and y about 1583.3, with the centre at
        // half the scene width.
        cam.setX(getSceneView().getScale() * -130f)
        cam.setCenterX(getSceneView().getWidth() / 2)
        cam.setY(getSceneView().getScale() * 760)
        cam.setNear(570f)
        cam.setFar(800f)
        sceneView.setCamera(cam)
    }

    override fun addLoadTask(parent: CompositeTask) {
        // Without a resource task in the context nothing is added. Otherwise an AwaitTask waits
        // for it, and its finish callback appends the UI atlas task to the same parent composite.
        val result = getContext().getResourceTask()
        if (result != null) {
            val task: Task = rs.core.task.AwaitTask(result)
            task.setOnFinishCallbackFun { addUiLayer(result, this, parent, it) }
            parent.add(task)
        }
    }

    override fun startVideoShot(shotId: String, callback: () -> Unit) {
        life.villageShots.playShot(shotId)
        // The callback runs right after playShot returns.
        callback()
    }

    override fun playTrack(trackId: String) {
        life.villageShots.applyTrack(trackId)
    }

    override fun onLandscapeChanged(delta: LandscapeInfoDelta) {
        // A landscape change rebuilds the nav graph and rereads the debug flags.
        life.refreshNavGraph()
        loadShowTraceFlag()
    }

    override fun getActions(): List<String> = seasonalActions.allowedActions
}
