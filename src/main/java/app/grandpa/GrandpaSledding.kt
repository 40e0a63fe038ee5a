/*
 * Plays a sled ride: grandpa walks a fixed seven-node route pulling an attachment named "pig" in
 * his "sled" slot, while the pig itself is shown in the scene. The init block builds the route's
 * path grid. It also ties the only walk clip's speed to the move speed. enter() picks a start
 * side, places him at that screen edge, routes him to the opposite end and adds the sled
 * attachment; dispose() removes that same attachment. prepare() loads the pig and queues its idle
 * and wave clips.
 */
package app.grandpa

import actors.Actor
import color.ColorMath
import geom.Vector2
import app.mood.Mood
import app.animal.task.FinishAction
import app.animal.task.RouteToNodeTask

class GrandpaSledding(actor: Actor, private val mood: Mood, flags: Int = 0) : GrandpaBaseScene("grandpa_pig_sledding", actor, flags) {
    private val pigSpine
        get() = worldModel.pigActor.spineObject
    private val walkAnimations = arrayOf("sled/walk")
    /**
     * Both values also appear in the path grid's node list, at its two ends.
     */
    private val routeEnds = arrayOf(24, 22)

    init {
        // Node ids in route order; routeEnds holds the two ends, 24 and 22, used as route targets in
        // enter().
        pathGrid = (worldModel.graph.createPathGrid(listOf(24, 5, 0, 23, 1, 21, 22)))
        // the sled walk animation follows the controller's move speed
        animationController.setSpeedProvider { name, _ ->
            if (name == walkAnimations[0]) animationController.getMoveSpeed() else Float.NaN
        }
    }

    override fun dispose() {
        super.dispose()
        actorEngine.removeItemFrom("pig", "sled")
    }

    override fun initAnimations() {
        enqueueCommand(FinishAction())
    }

    override fun enter() {
        stopMotion()

        // nextInt(2) only yields 0 or 1. For 0 he starts at the left screen edge, faces direction
        // 2, shifts 35 units left and routes to node 22 with offset (100, 0). For 1 it is the
        // right edge, direction 1, a 35-unit shift right and node 24 with offset (-100, 0).
        val startSide = random.nextInt(2)
        when (startSide) {
            0 -> {
                var screenPoint = Vector2(0f, 0f)
                for (i in 0 until 5) {
                    actor.worldZ = pathGrid.snap(Vector2(actor.worldX, actor.worldZ)).data[1]
                    spineActor.screenX = layer.globalToLocal(screenPoint).data[0]
                }
                actor.worldX -= 35f
                setDirection(2)
                enqueueCommand(RouteToNodeTask(routeEnds.last(), Vector2(100, 0), true))
            }
            1 -> {
                var screenPoint = Vector2(landscapeView.viewport.bounds.width, 0f)
                for (i in 0 until 5) {
                    actor.worldZ = pathGrid.snap(Vector2(actor.worldX, actor.worldZ)).data[1]
                    spineActor.screenX = layer.globalToLocal(screenPoint).data[0]
                }
                actor.worldX += 35f
                setDirection(1)
                enqueueCommand(RouteToNodeTask(routeEnds.first(), Vector2(-100, 0), true))
            }
            else -> {
                throw Exception("Unknown start type: $startSide")
            }
        }
        // The slot and the name match the removeItemFrom call in dispose().
        actorEngine.addItem("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        spine.setSlotColorTransform("wite", ColorMath.alphaTransform(1f))
        spine.useCulling = false
    }

    override fun prepare() {
        super.prepare()
        val pig = worldModel.pigActor
        pig.load { _ ->
            if (worldModel.isDisposed) {
                return@load
            }
            worldModel.container().addChild(pig)
            pigSpine.setPlaying(true)
            // The clips are set in this order: idle three times, wave once, then idle looping.
            // Only the first call passes false as its last argument.
            for (i in 0 until 3) {
                pigSpine.setAnimation(0, "sled/idle", false, i > 0)
            }
            pigSpine.setAnimation(0, "sled/wave", false, true)
            pigSpine.setAnimation(0, "sled/idle", true, true)
        }
    }

    /**
     * Every angle maps to the one sled clip, whose speed the provider in init ties to the move
     * speed.
     */
    override fun selectAnimationByAngle(angle: Float, isLongWalk: Boolean): String {
        return walkAnimations[0]
    }

}
