/*
 * Stages the village through the WorldModel it wraps. playShot sets up a frozen still, and
 * applyTrack sets up live seasonal activity. Each still setup places an actor at an offset from a
 * nav graph node, then starts one animation, stops it and seeks to a fixed frame. Seasonal setups
 * instead give actors scripts or behaviors and configure the leaf-fall effect. Most helpers run as
 * withActor callbacks: they receive an actor as it and reach the world through the shots instance
 * passed in.
 */
package app.landscape.script

import app.cat.behavior.TreeCatchBirdBehavior
import app.cat.behavior.YawnsInProfileBehavior
import app.grandma.GrandmaMilkCowActor
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaIceSkating
import app.grandpa.GrandpaWorkout
import app.grandpa.SkiScene
import state.SkinSlots
import color.ColorMath
import dog.DiggingDog
import dog.RunInDog
import dog.SitDog
import geom.Vector2
import grandma.GrandmaBench
import grandma.GrandmaMilkCow
import horse.HorseScenario
import light.applyLight
import navigation.NavGrid
import rs.core.task.DelayTask
import rs.core.task.TaskEvent
import actors.Actor
import village.WorldModel

class VillageShots(private val life: WorldModel) {

    /**
     * Called only from the autumn track's cow callback. It ignores the cow and nests a second
     * withActor on the grandma handle, so the milking task goes to grandma.
     */
    private fun queueInstantMilk(shots: VillageShots, actor: Actor) {
        shots.life.getGrandmaActor().withActor { addInstantMilkTask(shots, it) }
    }

    /**
     * Builds a GrandmaMilkCow script with 3 and variant instant_milk. It is queued with addScript,
     * as addBenchTask also does, while most other helpers use runScript.
     */
    private fun addInstantMilkTask(shots: VillageShots, actor: Actor) {
        val task = GrandmaMilkCow(shots.life.getGrandmaActor(), 3)
        task.variant = "instant_milk"
        shots.life.getGrandmaActor().addScript(task)
    }

    /**
     * Gives the cat a TreeCatchBirdBehavior built on the actor handed in by the callback.
     */
    private fun addCatchBirdTask(shots: VillageShots, actor: Actor) {
        shots.life.getCatActor().setBehavior(TreeCatchBirdBehavior(actor))
    }

    /**
     * Casts on every read, so a landscape that is not a VillageLandscape throws ClassCastException
     * here; the new year shot, the grazing setup and applyTrack all read it.
     */
    val landscape: VillageLandscape
        get() = this.life.getLandscape() as VillageLandscape

    /**
     * Every setup fetches nodes from this graph by fixed index (0, 5, 8, 13, 18, 34, 42), so those
     * indices must exist.
     */
    val navGraph: NavGrid
        get() = this.life.graph

    // Freezes the snowman, the lights and the family in a fixed new year pose
    private fun setupNewYearShot() {
        // Sets the global shot-mode flag first; nothing in this class clears it again.
        settings.StageFlags.isShotMode = true
        // Throws if the world has no snowman spine.
        val snowmanSpine = this.life.getSnowmanSpine() ?: throw IllegalStateException("Required value was null.")
        // Attaches the spine only when it has no parent yet, so a repeat call does not attach it
        // twice. The cast to Actor further down relies on that parent.
        if (snowmanSpine.parent == null) {
            this.life.getActorFactory().attach(this.life.getSnowmanSpine())
        }
        this.landscape.getContext().model.light.setValue(0.25)
        this.landscape.getContext().sky.setColor(0x6c798a)
        val camera = this.landscape.getView().getCamera()
        // Aims at 68% of the camera width and at the height minus 100 times the pixel ratio. For
        // example, a 1000x600 camera with ratio 2 gives (680, 400).
        camera.target = Vector2(camera.getWidth() * 0.68f, camera.getHeight() - this.landscape.getView()
            .getPixelRatio() * 100)
        camera.fov = 60f
        camera.update()
        camera.commit()
        val tree = this.life.getTreeActor()
        tree.setVisible(false)
        // Playback is stopped on the spine and the snowman actor is set unanimated, so the offset
        // and tint below land on a still figure.
        snowmanSpine.setPlaying(false)
        val snowman = snowmanSpine.parent as Actor? ?: throw IllegalStateException("Required value was null.")
        snowman.setDirection(2)
        snowman.setX(snowman.getX() + 40f)
        snowman.setY(snowman.getY() + 0f)
        snowman.setAnimated(false)
        val transform = snowmanSpine.requestColorTransform()
        ColorMath.tint(transform, 0x8085a3, 1f)
        snowmanSpine.setColorTransform(transform)
        val newYearTree = this.landscape.getNewYearTree()
        // The new year tree is spanned from x 550 to 690.
        newYearTree.setStartX(550f)
        newYearTree.setEndX(690f)
        val house = this.landscape.getHouse()
        // Every room is first put under manual light control and switched off, then only rooms 0,
        // 2 and 3 are lit. This means the house must have rooms at indices 0 to 3.
        for (room in house.getRooms()) {
            (room as building.Room).light.isManual = true
            room.light.setOn(false)
        }
        (house.getRooms().get(0) as building.Room).light.setOn(true)
        (house.getRooms().get(2) as building.Room).light.setOn(true)
        (house.getRooms().get(3) as building.Room).light.setOn(true)
        this.landscape.getLightSource().setAngle(60.0f)
        // Node 0 is the reference point for grandpa, grandma and the cat. The position built from
        // it gains 50 on its second component, so a node at (300, 200) yields (300, 250).
        val bench = this.navGraph.getNode(0)
        val benchPosition = bench.getPosition()
        var position = Vector2(benchPosition)
        position.getData()[0] = position.getData()[0] + 0f
        position.getData()[1] = position.getData()[1] + 50f
        // Grandpa and grandma share one tint, and the dog and cat share another. The dog and cat
        // setups look up their own nodes instead of using position.
        this.life.getGrandpaActor().withActor { setupWinterSkinned(position, 0xb0b0b0, it) }
        this.life.getGrandmaActor().withActor { setupWinterStanding(position, 0xb0b0b0, it) }
        this.life.getDogActor().withActor { setupHowling(this, 0xa9a48f, it) }
        this.life.getCatActor().withActor { setupSittingLick(this, 0xa9a48f, it) }
    }

    /**
     * Every slot in SkinSlots.names gets the same eight-value color transform before the winter2
     * skin is set and the skeleton is reset to its setup pose. The actor stands 80 below the given
     * x. Frame 124 of patty_cake/confused at 30 fps gives a track time of 124 / 30f ≈ 4.13 s, set
     * after the entry is stopped.
     */
    private fun setupWinterSkinned(position: Vector2, color: Int, actor: Actor) {
        val spine = actor.getSpineObject()
        for (slot in SkinSlots.names) {
            spine.setSlotColorTransform(slot, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        }
        actor.getSpineObject().getSkeleton().setSkin("winter2")
        spine.getSkeleton().setToSetupPose()
        actor.setWorldX(position.getData()[0] - 80f)
        actor.setWorldZ(position.getData()[1])
        actor.setDirection(2)
        val entry = spine.setAnimation(0, "patty_cake/confused", false)
        entry.stop()
        entry.setTrackTime(124 / 30f)
        val transform = spine.requestColorTransform()
        ColorMath.tint(transform, color, 1.0f)
        spine.setColorTransform(transform)
    }

    /**
     * Same animation, frame and tint as grandpa's setup, but with the winter skin and no slot
     * reset or setup-pose call. Grandma stands exactly at the given point, facing direction 1
     * while grandpa faces 2.
     */
    private fun setupWinterStanding(position: Vector2, color: Int, actor: Actor) {
        actor.getSpineObject().getSkeleton().setSkin("winter")
        actor.setWorldX(position.getData()[0])
        actor.setWorldZ(position.getData()[1])
        actor.setDirection(1)
        val spine = actor.getSpineObject()
        val entry = spine.setAnimation(0, "patty_cake/confused", false)
        entry.stop()
        entry.setTrackTime(124 / 30f)
        val transform = spine.requestColorTransform()
        ColorMath.tint(transform, color, 1.0f)
        spine.setColorTransform(transform)
    }

    /**
     * Places the dog 90 below node 13's x and 540 below its z and makes it visible. It holds frame
     * 56 of idle/howls, which is 56 / 30f ≈ 1.87 s.
     */
    private fun setupHowling(shots: VillageShots, color: Int, actor: Actor) {
        val bench = shots.navGraph.getNode(13)
        val benchPosition = bench.getPosition()
        actor.setWorldX(benchPosition.getData()[0] - 90f)
        actor.setWorldZ(benchPosition.getData()[1] - 540f)
        actor.setVisible(true)
        actor.setDirection(1)
        val spine = actor.getSpineObject()
        val entry = spine.setAnimation(0, "idle/howls", false)
        entry.stop()
        entry.setTrackTime(56 / 30f)
        val transform = spine.requestColorTransform()
        ColorMath.tint(transform, color, 1.0f)
        spine.setColorTransform(transform)
    }

    /**
     * Uses node 0 like the grandparents: 140 below its x and 50 above its z, the same z as their
     * position, on the first frame of sit/sit_lick_front_start.
     */
    private fun setupSittingLick(shots: VillageShots, color: Int, actor: Actor) {
        val bench = shots.navGraph.getNode(0)
        val benchPosition = bench.getPosition()
        actor.setWorldX(benchPosition.getData()[0] - 140f)
        actor.setWorldZ(benchPosition.getData()[1] + 50f)
        actor.setDirection(2)
        val spine = actor.getSpineObject()
        val entry = spine.setAnimation(0, "sit/sit_lick_front_start", false)
        entry.stop()
        entry.setTrackTime(0 / 30f)
        val transform = spine.requestColorTransform()
        ColorMath.tint(transform, color, 1.0f)
        spine.setColorTransform(transform)
    }

    /**
     * Only village_summer and village_new_year do anything; other ids are ignored.
     */
    fun playShot(shotId: String) {
        if (shotId == "village_summer") {
            this.setupSummerShot()
        } else if (shotId == "village_new_year") {
            this.setupNewYearShot()
        }
    }

    /**
     * Seasonal tasks are queued first. The leaf-fall settings are then applied on every call, with
     * the effect enabled only for autumn, so any other id, unknown ones included, turns it off.
     */
    fun applyTrack(trackId: String) {
        when (trackId) {
            "winter" -> this.queueWinterTasks()
            "summer" -> this.queueSummerTasks()
            "autumn" -> this.queueAutumnTasks()
        }
        val effect = this.landscape.getModel().weather.getLeafFall()
        effect.setEnabled(trackId == "autumn")
        effect.setDensity(0.16f)
        effect.setDistance(250.0f)
        effect.setSpeed(0.50f)
    }

    /**
     * The cow appears here but not in the new year shot, and no colors are tinted except the cow's
     * lighting.
     */
    private fun setupSummerShot() {
        this.life.getGrandpaActor().withActor { setupBenchSleep(this, it) }
        this.life.getGrandmaActor().withActor { setupBenchIdle(this, it) }
        this.life.getDogActor().withActor { setupLyingIdle(this, it) }
        this.life.getCatActor().withActor { setupTreeIdle(this, it) }
        this.life.getCowActor().withActor { setupGrazing(this, it) }
    }

    /**
     * Grandpa and grandma both sit at node 34 with the same z offset of 65; only the bench
     * controller's per-actor seat offset differs between them. Frame 60 at 30 fps is 2 s into
     * bench_sleep_start.
     */
    private fun setupBenchSleep(shots: VillageShots, actor: Actor) {
        val bench = shots.navGraph.getNode(34)
        val benchPosition = bench.getPosition()
        actor.setWorldX(benchPosition.getData()[0] + shots.life.getBenchController().getSeatOffset(actor))
        actor.setWorldZ(benchPosition.getData()[1] + 65f)
        actor.setVisible(true)
        actor.setDirection(1)
        val tr = actor.getSpineObject().setAnimation(0, "bench/bench_sleep_start", false)
        tr.stop()
        tr.setTrackTime(60 / 30f)
    }

    private fun setupBenchIdle(shots: VillageShots, actor: Actor) {
        val bench = shots.navGraph.getNode(34)
        val position = bench.getPosition()
        actor.setWorldX(position.getData()[0] + shots.life.getBenchController().getSeatOffset(actor))
        actor.setWorldZ(position.getData()[1] + 65f)
        actor.setVisible(true)
        actor.setDirection(1)
        val tr = actor.getSpineObject().setAnimation(0, "bench/idle", false)
        tr.stop()
        tr.setTrackTime(0 / 30f)
    }

    /**
     * The dog lies 180 past node 5's x, at the node's own z.
     */
    private fun setupLyingIdle(shots: VillageShots, actor: Actor) {
        val stone = shots.navGraph.getNode(5)
        val stonePosition = stone.getPosition()
        actor.setWorldX(stonePosition.getData()[0] + 180f)
        actor.setWorldZ(stonePosition.getData()[1])
        actor.setVisible(true)
        actor.setDirection(1)
        val tr = actor.getSpineObject().setAnimation(0, "idle/lie_default", false)
        tr.stop()
        tr.setTrackTime(0 / 30f)
    }

    /**
     * The cat is placed exactly on node 8's position, with no offset.
     */
    private fun setupTreeIdle(shots: VillageShots, actor: Actor) {
        val offeringPlace = shots.navGraph.getNode(8)
        actor.setWorldPositionXZ(offeringPlace.getPosition())
        actor.setVisible(true)
        actor.setDirection(2)
        val tr = actor.getSpineObject().setAnimation(0, "idle/tree_idle", false)
        tr.stop()
        tr.setTrackTime(0 / 30f)
    }

    /**
     * Ground light for the cow's distance in meters is written into the spine's color transform
     * before the animation is set. This is the only still setup that uses the view's light model
     * rather than a fixed tint.
     */
    private fun setupGrazing(shots: VillageShots, actor: Actor) {
        val station = shots.navGraph.getNode(42)
        val stationPosition = station.getPosition()
        actor.setWorldX(stationPosition.getData()[0] + 150f)
        actor.setWorldZ(stationPosition.getData()[1])
        actor.setVisible(true)
        actor.setDirection(1)
        val spine = actor.getSpineObject()
        val transform = spine.requestColorTransform()
        shots.landscape.getView().getLightModel().applyLight(transform, actor.getDistanceMeters(), "ground")
        spine.applyColorTransform()
        val entry = spine.setAnimation(0, "pasture/default_head_pinching_grass", false)
        entry.stop()
        entry.setTrackTime(0 / 30f)
    }

    /**
     * The cat gets no task on the summer track.
     */
    private fun queueSummerTasks() {
        this.life.getGrandpaActor().withActor { spawnGoldenFish(this, it) }
        this.life.getGrandmaActor().withActor { addBenchTask(this, it) }
        this.life.getDogActor().withActor { addSitTask(this, it) }
        this.life.getCowActor().withActor { addFarGrazeTask(this, it) }
    }

    /**
     * The skin override is set before the fishing script runs, with goldenFish as the fish kind.
     */
    private fun spawnGoldenFish(shots: VillageShots, actor: Actor) {
        shots.life.getGrandpaActor().setSkinOverride("naked_flowers")
        val action = GrandpaFishing(shots.life.getGrandpaActor(), 1)
        action.fishKind = "goldenFish"
        shots.life.getGrandpaActor().runScript(action)
    }

    private fun addBenchTask(shots: VillageShots, actor: Actor) {
        val task = GrandmaBench(shots.life.getGrandmaActor(), 0, 1)
        shots.life.getGrandmaActor().addScript(task)
    }

    /**
     * Unlike the other task helpers, this one first moves the dog to 180 less x and 10 less z than
     * node 18 and makes it visible, then runs SitDog.
     */
    private fun addSitTask(shots: VillageShots, actor: Actor) {
        val grandstand = shots.life.graph.getNode(18)
        val grandstandPosition = grandstand.getPosition()
        actor.setWorldX(grandstandPosition.getData()[0] - 180f)
        actor.setWorldZ(grandstandPosition.getData()[1] - 10f)
        actor.setVisible(true)
        actor.setDirection(2)
        val task = SitDog(shots.life.getDogActor())
        shots.life.getDogActor().runScript(task)
    }

    /**
     * The cow's script is started in far_graze mode through runScriptWithListener.
     */
    private fun addFarGrazeTask(shots: VillageShots, actor: Actor) {
        val task = GrandmaMilkCowActor(shots.life.getCowActor(), 0)
        task.setStartMode("far_graze")
        shots.life.getCowActor().runScriptWithListener(task)
    }

    private fun queueWinterTasks() {
        this.life.getGrandpaActor().withActor { runThroughScene(this, it) }
        this.life.getGrandmaActor().withActor { setMilkAmount(this, it) }
        this.life.getDogActor().withActor { addRunInTask(this, it) }
        this.life.getCatActor().withActor { addYawnTask(this, it) }
        this.life.getHorseActor().withActor { addFarWalkTask(this, it) }
    }

    /**
     * The delay is started just before the ski script runs, so the 2700 ms count from about the
     * same moment. When the delay finishes, jumpAfterDelay receives the same actor this callback
     * got.
     */
    private fun runThroughScene(shots: VillageShots, actor: Actor) {
        val action = SkiScene(actor, shots.life.getGrandpaActor().getMood(), 1)
        action.setRunMode("run_through")
        // Jump once the run-through has been going for a while
        val task = DelayTask(2700L)
        task.setOnFinishCallbackFun { jumpAfterDelay(actor, shots, it) }
        task.start()
        shots.life.getGrandpaActor().runScript(action)
    }

    /**
     * Runs a GrandpaIceSkating script requesting the jump animation. It uses grandpa's mood as
     * read when the delay ends.
     */
    private fun jumpAfterDelay(actor: Actor, shots: VillageShots, event: TaskEvent) {
        val action = GrandpaIceSkating(actor, shots.life.getGrandpaActor().getMood(), 1)
        action.setRequestedAnim("jump")
        shots.life.getGrandpaActor().runScript(action)
    }

    /**
     * On the winter track grandma only gets her milk amount set to 3; no script is queued for her.
     */
    private fun setMilkAmount(shots: VillageShots, actor: Actor) {
        shots.life.getGrandmaActor().setMilkAmount(3.toUInt())
    }

    private fun addRunInTask(shots: VillageShots, actor: Actor) {
        val task = RunInDog(shots.life.getDogActor(), 0)
        shots.life.getDogActor().runScript(task)
    }

    private fun addYawnTask(shots: VillageShots, actor: Actor) {
        shots.life.getCatActor().setBehavior(YawnsInProfileBehavior(actor))
    }

    /**
     * The horse scenario is built with 6, set to the far_walk variant and started through
     * runCustomScript.
     */
    private fun addFarWalkTask(shots: VillageShots, actor: Actor) {
        val task = HorseScenario(shots.life.getHorseActor(), 6)
        task.setVariant("far_walk")
        shots.life.getHorseActor().runCustomScript(task)
    }

    /**
     * The cow's handle is used only to trigger grandma's instant milking, and the horse gets
     * nothing on this track.
     */
    private fun queueAutumnTasks() {
        this.life.getGrandpaActor().withActor { addWorkoutTask(this, it) }
        this.life.getCowActor().withActor { queueInstantMilk(this, it) }
        this.life.getCatActor().withActor { addCatchBirdTask(this, it) }
        this.life.getDogActor().withActor { addDiggingTask(this, it) }
    }

    private fun addDiggingTask(shots: VillageShots, actor: Actor) {
        shots.life.getDogActor().runScript(DiggingDog(shots.life.getDogActor()))
    }

    private fun addWorkoutTask(shots: VillageShots, actor: Actor) {
        val action = GrandpaWorkout(shots.life.getGrandpaActor(), 1, shots.life.getGrandpaActor().getMood(), 1)
        action.setSeason("autumn")
        shots.life.getGrandpaActor().runScript(action)
    }
}
