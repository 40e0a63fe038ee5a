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

/**
 * Sets up fixed still shots and seasonal task tracks for the village characters.
 */
class VillageShots(private val life: WorldModel) {

    private fun queueInstantMilk(shots: VillageShots, it: Actor) {
        shots.life.getGrandmaActor().withActor { addInstantMilkTask(shots, it) }
    }

    private fun addInstantMilkTask(shots: VillageShots, it: Actor) {
        val task = GrandmaMilkCow(shots.life.getGrandmaActor(), 3)
        task.variant = "instant_milk"
        shots.life.getGrandmaActor().addScript(task)
    }

    private fun addWalkAwayTask(shots: VillageShots, it: Actor) {
        shots.life.getCatActor().setBehavior(TreeCatchBirdBehavior(it))
    }

    val landscape: VillageLandscape
        get() = this.life.getLandscape() as VillageLandscape

    val scenery: NavGrid
        get() = this.life.graph

    // Freezes the snowman, the lights and the family in a fixed new year pose
    private fun setupNewYearShot() {
        // The flag is set before any actor is posed, so the whole scene is in shot mode while it
        // is arranged.
        settings.StageFlags.isShotMode = true
        // The snowman spine is required here; a missing one fails immediately rather than later
        // during posing.
        val seaSpine = this.life.getSnowmanSpine() ?: throw IllegalStateException("Required value was null.")
        // Attach the snowman only if it has no parent yet, so repeated calls do not attach it
        // twice.
        if (seaSpine.parent == null) {
            this.life.getActorFactory().attach(this.life.getSnowmanSpine())
        }
        this.landscape.getContext().model.light.setValue(0.25)
        this.landscape.getContext().sky.setColor(0x6c798a)
        val camera = this.landscape.getView().getCamera()
        // Camera aims at 68% of the width and 100 pixel-ratio-scaled units above the bottom edge.
        camera.target = Vector2(camera.getWidth() * 0.68f, camera.getHeight() - this.landscape.getView()
            .getPixelRatio() * 100)
        camera.fov = 60f
        camera.update()
        camera.commit()
        val tree = this.life.getTreeActor()
        tree.setVisible(false)
        seaSpine.setPlaying(false)
        // The parent actor is used to turn, shift and freeze the snowman as a whole.
        val seaBunny = seaSpine.parent as Actor? ?: throw IllegalStateException("Required value was null.")
        seaBunny.setDirection(2)
        seaBunny.setX(seaBunny.getX() + 40f)
        seaBunny.setY(seaBunny.getY() + 0f)
        seaBunny.setAnimated(false)
        val sea = seaSpine.requestColorTransform()
        ColorMath.tint(sea, 0x8085a3, 1f)
        seaSpine.setColorTransform(sea)
        val newYearTree = this.landscape.getNewYearTree()
        newYearTree.setStartX(550f)
        newYearTree.setEndX(690f)
        val house = this.landscape.getHouse()
        // Every room goes manual and dark first, then rooms 0, 2 and 3 are lit; the house must
        // have at least four rooms.
        for (entry in house.getRooms()) {
            val room = entry
            (room as building.Room).light.isManual = true
            room.light.setOn(false)
        }
        (house.getRooms().get(0) as building.Room).light.setOn(true)
        (house.getRooms().get(2) as building.Room).light.setOn(true)
        (house.getRooms().get(3) as building.Room).light.setOn(true)
        this.landscape.getLightSource().setAngle(60.0f)
        val bench = this.scenery.getNode(0)
        val benchPosition = bench.getPosition()
        // A copy of the bench position, offset 50 in z, so the grandparents stand in front of spot
        // 0 without moving the spot itself.
        var position = Vector2(benchPosition)
        position.getData()[0] = position.getData()[0] + 0f
        position.getData()[1] = position.getData()[1] + 50f
        // All four characters get the same kind of grey or warm tint so they match the dark night
        // light.
        this.life.getGrandpaActor().withActor { setupWinterSkinned(position, 0xb0b0b0, it) }
        this.life.getGrandmaActor().withActor { setupWinterStanding(position, 0xb0b0b0, it) }
        this.life.getDogActor().withActor { setupHowling(this, 0xa9a48f, it) }
        this.life.getCatActor().withActor { setupSittingLick(this, 0xa9a48f, it) }
    }

    private fun setupWinterSkinned(position: Vector2, color: Int, it: Actor) {
        val spine = it.getSpineObject()
        for (slot in SkinSlots.names) {
            // Slot transforms are reset to identity before the skin change so earlier tints do not
            // carry over.
            spine.setSlotColorTransform(slot, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        }
        it.getSpineObject().getSkeleton().setSkin("winter2")
        // Setup pose applies the new skin's attachments before the frozen frame is set.
        spine.getSkeleton().setToSetupPose()
        it.setWorldX(position.getData()[0] - 80f)
        it.setWorldZ(position.getData()[1])
        it.setDirection(2)
        val entry = spine.setAnimation(0, "patty_cake/confused", false)
        entry.stop()
        // Frames are given at 30 per second: 124 / 30 is about 4.13 seconds into the clip.
        entry.setTrackTime(124 / 30f)
        val slots = spine.requestColorTransform()
        ColorMath.tint(slots, color, 1.0f)
        spine.setColorTransform(slots)
    }

    private fun setupWinterStanding(position: Vector2, color: Int, it: Actor) {
        it.getSpineObject().getSkeleton().setSkin("winter")
        it.setWorldX(position.getData()[0])
        it.setWorldZ(position.getData()[1])
        it.setDirection(1)
        val spine = it.getSpineObject()
        val entry = spine.setAnimation(0, "patty_cake/confused", false)
        entry.stop()
        entry.setTrackTime(124 / 30f)
        val slots = spine.requestColorTransform()
        ColorMath.tint(slots, color, 1.0f)
        spine.setColorTransform(slots)
    }

    private fun setupHowling(shots: VillageShots, color: Int, it: Actor) {
        val bench = shots.scenery.getNode(13)
        val benchPosition = bench.getPosition()
        it.setWorldX(benchPosition.getData()[0] - 90f)
        it.setWorldZ(benchPosition.getData()[1] - 540f)
        it.setVisible(true)
        it.setDirection(1)
        val spine = it.getSpineObject()
        val entry = spine.setAnimation(0, "idle/howls", false)
        entry.stop()
        // Frame 56 at 30 per second, about 1.87 seconds in.
        entry.setTrackTime(56 / 30f)
        val slots = spine.requestColorTransform()
        ColorMath.tint(slots, color, 1.0f)
        spine.setColorTransform(slots)
    }

    private fun setupSittingLick(shots: VillageShots, color: Int, it: Actor) {
        val bench = shots.scenery.getNode(0)
        val benchPosition = bench.getPosition()
        it.setWorldX(benchPosition.getData()[0] - 140f)
        it.setWorldZ(benchPosition.getData()[1] + 50f)
        it.setDirection(2)
        val spine = it.getSpineObject()
        val entry = spine.setAnimation(0, "sit/sit_lick_front_start", false)
        entry.stop()
        entry.setTrackTime(0 / 30f)
        val slots = spine.requestColorTransform()
        ColorMath.tint(slots, color, 1.0f)
        spine.setColorTransform(slots)
    }

    /**
     * Unknown shot ids are ignored.
     */
    fun playShot(shotId: String) {
        if (shotId == "village_summer") {
            this.setupSummerShot()
        } else if (shotId == "village_new_year") {
            this.setupNewYearShot()
        }
    }

    /**
     * Unknown tracks queue no tasks but still configure leaf fall, which is enabled only for
     * autumn.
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

    private fun setupSummerShot() {
        this.life.getGrandpaActor().withActor { setupBenchSleep(this, it) }
        this.life.getGrandmaActor().withActor { setupBenchIdle(this, it) }
        this.life.getDogActor().withActor { setupLyingIdle(this, it) }
        this.life.getCatActor().withActor { setupTreeIdle(this, it) }
        this.life.getCowActor().withActor { setupGrazing(this, it) }
    }

    private fun setupBenchSleep(shots: VillageShots, it: Actor) {
        val bench = shots.scenery.getNode(34)
        val benchPosition = bench.getPosition()
        // Seat offset is asked per actor, so grandpa and grandma share spot 34 without
        // overlapping.
        it.setWorldX(benchPosition.getData()[0] + shots.life.getBenchController().getSeatOffset(it))
        it.setWorldZ(benchPosition.getData()[1] + 65f)
        it.setVisible(true)
        it.setDirection(1)
        val tr = it.getSpineObject().setAnimation(0, "bench/bench_sleep_start", false)
        tr.stop()
        tr.setTrackTime(60 / 30f)
    }

    private fun setupBenchIdle(shots: VillageShots, it: Actor) {
        val bench = shots.scenery.getNode(34)
        val position = bench.getPosition()
        it.setWorldX(position.getData()[0] + shots.life.getBenchController().getSeatOffset(it))
        it.setWorldZ(position.getData()[1] + 65f)
        it.setVisible(true)
        it.setDirection(1)
        val tr = it.getSpineObject().setAnimation(0, "bench/idle", false)
        tr.stop()
        tr.setTrackTime(0 / 30f)
    }

    private fun setupLyingIdle(shots: VillageShots, it: Actor) {
        val stone = shots.scenery.getNode(5)
        val stonePosition = stone.getPosition()
        it.setWorldX(stonePosition.getData()[0] + 180f)
        it.setWorldZ(stonePosition.getData()[1])
        it.setVisible(true)
        it.setDirection(1)
        val tr = it.getSpineObject().setAnimation(0, "idle/lie_default", false)
        tr.stop()
        tr.setTrackTime(0 / 30f)
    }

    private fun setupTreeIdle(shots: VillageShots, it: Actor) {
        val offeringPlace = shots.scenery.getNode(8)
        it.setWorldPositionXZ(offeringPlace.getPosition())
        it.setVisible(true)
        it.setDirection(2)
        val tr = it.getSpineObject().setAnimation(0, "idle/tree_idle", false)
        tr.stop()
        tr.setTrackTime(0 / 30f)
    }

    private fun setupGrazing(shots: VillageShots, it: Actor) {
        val station = shots.scenery.getNode(42)
        val stationPosition = station.getPosition()
        it.setWorldX(stationPosition.getData()[0] + 150f)
        it.setWorldZ(stationPosition.getData()[1])
        it.setVisible(true)
        it.setDirection(1)
        val spine = it.getSpineObject()
        val transform = spine.requestColorTransform()
        // The cow gets ground lighting for its distance instead of a fixed tint, unlike the night
        // shot actors.
        shots.landscape.getView().getLightModel().applyLight(transform, it.getDistanceMeters(), "ground")
        spine.applyColorTransform()
        val entry = spine.setAnimation(0, "pasture/default_head_pinching_grass", false)
        entry.stop()
        entry.setTrackTime(0 / 30f)
    }

    private fun queueSummerTasks() {
        this.life.getGrandpaActor().withActor { spawnGoldenFish(this, it) }
        this.life.getGrandmaActor().withActor { addJobLoop(this, it) }
        this.life.getDogActor().withActor { addWalkerTask(this, it) }
        this.life.getCowActor().withActor { addFarGrazeTask(this, it) }
    }

    private fun spawnGoldenFish(shots: VillageShots, it: Actor) {
        shots.life.getGrandpaActor().setSkinOverride("naked_flowers")
        val action = GrandpaFishing(shots.life.getGrandpaActor(), 1)
        action.fishKind = "goldenFish"
        shots.life.getGrandpaActor().runScript(action)
    }

    private fun addJobLoop(shots: VillageShots, it: Actor) {
        val task = GrandmaBench(shots.life.getGrandmaActor(), 0, 1)
        shots.life.getGrandmaActor().addScript(task)
    }

    private fun addWalkerTask(shots: VillageShots, it: Actor) {
        val grandstand = shots.life.graph.getNode(18)
        val grandstandPosition = grandstand.getPosition()
        it.setWorldX(grandstandPosition.getData()[0] - 180f)
        it.setWorldZ(grandstandPosition.getData()[1] - 10f)
        it.setVisible(true)
        it.setDirection(2)
        val task = SitDog(shots.life.getDogActor())
        shots.life.getDogActor().runScript(task)
    }

    private fun addFarGrazeTask(shots: VillageShots, it: Actor) {
        val task = GrandmaMilkCowActor(shots.life.getCowActor(), 0)
        task.setStartMode("far_graze")
        shots.life.getCowActor().runScriptWithListener(task)
    }

    private fun queueWinterTasks() {
        this.life.getGrandpaActor().withActor { runThroughScene(this, it) }
        this.life.getGrandmaActor().withActor { releaseTask(this, it) }
        this.life.getDogActor().withActor { addStandingTask(this, it) }
        this.life.getCatActor().withActor { addWalkTask(this, it) }
        this.life.getHorseActor().withActor { addFarWalkTask(this, it) }
    }

    private fun runThroughScene(shots: VillageShots, actor: Actor) {
        val action = SkiScene(actor, shots.life.getGrandpaActor().getMood(), 1)
        action.setRunMode("run_through")
        // Jump once the run-through has been going for a while
        val task = DelayTask(2700L)
        // The callback runs a separate skating action, which replaces whatever grandpa is running
        // then.
        task.setOnFinishCallbackFun { jumpAfterDelay(actor, shots, it) }
        task.start()
        shots.life.getGrandpaActor().runScript(action)
    }

    private fun jumpAfterDelay(actor: Actor, shots: VillageShots, it: TaskEvent) {
        val action = GrandpaIceSkating(actor, shots.life.getGrandpaActor().getMood(), 1)
        action.setRequestedAnim("jump")
        shots.life.getGrandpaActor().runScript(action)
    }

    private fun releaseTask(shots: VillageShots, it: Actor) {
        // Winter only sets the milk amount to 3 and starts no grandma script.
        shots.life.getGrandmaActor().setMilkAmount(3.toUInt())
    }

    private fun addStandingTask(shots: VillageShots, it: Actor) {
        val task = RunInDog(shots.life.getDogActor(), 0)
        shots.life.getDogActor().runScript(task)
    }

    private fun addWalkTask(shots: VillageShots, it: Actor) {
        shots.life.getCatActor().setBehavior(YawnsInProfileBehavior(it))
    }

    private fun addFarWalkTask(shots: VillageShots, it: Actor) {
        val task = HorseScenario(shots.life.getHorseActor(), 6)
        task.setVariant("far_walk")
        shots.life.getHorseActor().runCustomScript(task)
    }

    private fun queueAutumnTasks() {
        this.life.getGrandpaActor().withActor { addAutumnTask(this, it) }
        // The grandma task is queued from inside the cow callback, so it only happens when the cow
        // actor exists.
        this.life.getCowActor().withActor { queueInstantMilk(this, it) }
        this.life.getCatActor().withActor { addWalkAwayTask(this, it) }
        this.life.getDogActor().withActor { queueSwitchTask(this, it) }
    }

    private fun queueSwitchTask(shots: VillageShots, it: Actor) {
        shots.life.getDogActor().runScript(DiggingDog(shots.life.getDogActor()))
    }

    private fun addAutumnTask(shots: VillageShots, it: Actor) {
        val action = GrandpaWorkout(shots.life.getGrandpaActor(), 1, shots.life.getGrandpaActor().getMood(), 1)
        action.setSeason("autumn")
        shots.life.getGrandpaActor().runScript(action)
    }
}
