/*
 * Stages a chase in which grandpa runs across the landscape with the pig drawn beside him,
 * squealing at random intervals. The init block builds the path grid from one node list, picked at
 * random; enter() then places grandpa past one screen edge and routes him to the far end of that
 * same list. Each update() keeps the pig 200 units from him and may play a sound. The pig is
 * loaded and set to run in prepare(), and dispose() takes it off the stage again.
 */
package app.grandpa

import actors.Actor
import geom.Vector2
import kotlin.random.Random
import app.animal.task.FinishAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import util.MathUtils

class GrandpaPursuit(actor: Actor) : GrandpaBaseScene("grandpa_pig_pursuit", actor, 0) {
    private val soundRandom = Random(2)
    private val pigSpine = worldModel.pigActor.spineObject
    /**
     * Chosen once, on first read in init, so the path grid and the route target in enter() always
     * use the same list.
     */
    private val targetList by lazy {
        if (random.nextBoolean()) {
            worldModel.roadNodes
        } else {
            worldModel.pastureNodes
        }
    }
    private var nextSoundTime = 0f

    init {
        pathGrid = worldModel.graph.createPathGrid(targetList)
        // Added to the snapped depth in enter().
        offset.data[1] = -30f
    }

    override fun dispose() {
        super.dispose()
        if (worldModel.pigActor.stage != null) {
            worldModel.container().removeChild(worldModel.pigActor)
        }
    }

    override fun initAnimations() {
        enqueueCommand(FinishAction())
    }

    override fun enter() {
        stopMotion()
        enqueueCommand(SetModeTask("run"))
        // nextInt(2) gives 0 or 1, so runSign is -1 or +1. For +1 grandpa starts at screen x 0 and
        // runs to the list's last node; for -1 he starts at the viewport's right edge and runs to
        // its first node.
        val runSign = random.nextInt(2) * 2 - 1
        val screenPoint = Vector2(if (runSign > 0) 0f else landscapeView.viewport.bounds.width, 0f)
        for (i in 0 until 5) {
            // Each pass snaps depth from the world position that the previous pass's screen X
            // left, so the first pass uses his starting x.
            actor.worldZ = pathGrid.snap(spineActor.worldPositionXZ).data[1] + offset.data[1]
            spineActor.screenX = layer.globalToLocal(screenPoint).data[0]
        }
        // Pushes him 240 units further out, against his run direction.
        actor.worldX -= runSign * 240f
        setDirection(MathUtils.signToDirection(runSign))
        enqueueCommand(RouteToNodeTask(if (runSign > 0) targetList.last() else targetList.first()))
    }

    override fun update(deltaMs: Long) {
        super.update(deltaMs)
        // nextSoundTime starts at 0, so the first tick with elapsed time above 0 plays a sound.
        // Later gaps are 1 to 3 whole seconds.
        if (elapsedSeconds > nextSoundTime) {
            // soundRandom has a fixed seed of 2, so the order of pig1 to pig5 is the same on every
            // run.
            val i = soundRandom.nextInt(5) + 1
            audio.play("pig$i.ogg")
            nextSoundTime = elapsedSeconds + Random.nextInt(1, 4)
        }
        val pig = worldModel.pigActor
        pig.setVisible(true)
        pig.setDirection(actor.direction)
        pig.setWorldPosition(spineActor.worldPositionXZ)
        // The pig is kept 200 units to one side of the actor, on the side decided by direction.
        if (direction == 2) {
            pig.worldX += 200f
        } else {
            pig.worldX -= 200f
        }
    }

    override fun prepare() {
        super.prepare()
        worldModel.pigActor.load { _ ->
            pigSpine.setAnimation(0, "run", true)
        }
    }
}
