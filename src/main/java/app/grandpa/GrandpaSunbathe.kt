/*
 * Runs grandpa's sunbathing scene. startScene picks one of three spots near nodes 0 to 3, brings
 * him there and queues the start animation, and each initAnimations round then picks an idle by
 * weight, depending on whether he lies on his stomach. Rain only sets a flag; like the 120-second
 * limit, it makes the next round roll him back if needed, play the end animation and route home.
 * getAnimationSpeed plays all seven sunbathe animations at 0.75 speed.
 */
package app.grandpa

import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.event.ActionQueue
import geom.Vector2
import random.WeightedRandom
import actors.Actor

class GrandpaSunbathe(actor: Actor, flags: Int = 0) :
    GrandpaBaseScene("grandpa_sunbathe", actor, flags), ActionQueue.EventListener {

    /**
     * Set only by the rain listener and read by initAnimations.
     */
    private var rained = false

    private val sunbatheSpeed = 0.75f

    private val animations = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2"
    )

    override fun isBlockedAnimation(baseAnim: String): Boolean {
        // idle_stomach and both rotations are never blocked, so he can lie on his stomach and turn
        // over.
        if (arrayOf(animations[4], animations[5], animations[6]).asList()
                .contains(baseAnim)
        ) return false

        return super.isBlockedAnimation(baseAnim)
    }

    override fun onEvent(o: Any?) = onRainEvent(o as ActionQueue.Event)
    fun onRainEvent(event: ActionQueue.Event) {
        if (event.name == "rain") {
            rained = true
        }
    }

    override fun onDispose() {
        super.onDispose()

        actionQueue.removeListener(this)
    }

    override fun initAnimations() {
        // True when track 0 is playing idle_stomach or rotation, the two states in which he lies
        // on his stomach.
        val alreadyFlipped = arrayOf(animations[4], animations[5]).asList()
            .contains(spineActor.trackAnimationNames[0])
        if (rained || elapsedSeconds > 120f) {
            if (alreadyFlipped) {
                // rotation2 turns him back before the end animation plays.
                enqueueCommand(AnimationAction(animations[6]))
            }
            enqueueCommand(AnimationAction(animations[1]))
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeInState())
            enqueueCommand(FinishAction())
            return
        }

        if (alreadyFlipped) {
            // With weights 3 to 1, idle_stomach has a 3/4 chance, and rotation2, which turns him
            // back, has a 1/4 chance.
            val pick = WeightedRandom(
                items = arrayOf(
                    Pair(3f, 0),
                    Pair(1f, 1),
                )
            ).next()
            when (pick) {
                0 -> enqueueCommand(AnimationAction(animations[4]))
                else -> enqueueCommand(
                    AnimationAction(animations[6])
                )
            }
        } else {
            // With weights 2, 2 and 1, idle and idle2 each have a 2/5 chance, and rotation onto
            // the stomach has a 1/5 chance.
            val pick = WeightedRandom(
                items = arrayOf(
                    Pair(2f, 0),
                    Pair(2f, 1),
                    Pair(1f, 2),
                )
            ).next()
            when (pick) {
                0 -> {
                    enqueueCommand(AnimationAction(animations[2]))
                }
                1 -> {
                    enqueueCommand(AnimationAction(animations[3]))
                }
                else -> {
                    enqueueCommand(AnimationAction(animations[5]))
                }
            }
        }
    }

    override fun startScene() {
        var startNode = 0
        var offset: Vector2

        // The scale s falls between 0.4 and 0.6. For nodes at x 100 and 300, a scale of 0.5 puts
        // the spot at x 200, an offset of 100 from the first node.
        val s = random.nextFloat() * 0.2f + 0.4f
        val spot = random.nextInt(3)
        // Spot 0 lies a fraction s of the way from node 0 to node 2, and spot 1 the same fraction
        // from node 1 to node 3; the third spot with s = 0.5 is (25, 100) from node 0.
        when (spot) {
            0 -> {
                startNode = 0
                offset = pathGrid.getNode(2)
                    .position
                    .minus(pathGrid.getNode(0).position)
                    .times(s)
            }
            1 -> {
                startNode = 1
                offset = pathGrid.getNode(3)
                    .position
                    .minus(pathGrid.getNode(1).position)
                    .times(s)
            }
            else -> {
                // The third choice leaves startNode at 0 and uses a fixed offset from node 0.
                offset = Vector2(50f * s, 100f)
            }
        }

        // Picks a random idle animation from the base scene's shared list for this scene's host.
        host.idleAnimation = GrandpaBaseScene.idleAnimations.random()

        if (hasFlag(1)) {
            spawnWithOffset(startNode, Vector2(offset))

            // At spot 1 he faces direction 1 at once, while the walking branch reaches it via node
            // 3.
            if (startNode != 0) setDirection(1)
        } else {
            exitHome()
            // For spot 1 he first walks to node 3, then to node 1 plus the offset.
            if (startNode == 1) enqueueCommand(
                MoveAction(
                    nodeIndex = 3,
                    type = MoveAction.MoveType.MOVE
                )
            )

            val action = MoveAction(
                nodeIndex = startNode,
                type = MoveAction.MoveType.MOVE_OFFSET
            )
            action.setOffset(Vector2(offset))
            enqueueCommand(action)
        }
        // Queued after arrival in both branches; initAnimations then continues from this pose.
        enqueueCommand(AnimationAction(animations[0]))

        super.startScene()

        actionQueue.addListener("rain", this)
    }

    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        for (anim in animations) {
            // Any of the seven names here plays at 0.75; other animations use the base speed.
            if (anim == name) return sunbatheSpeed
        }
        return super.getAnimationSpeed(trackIndex, name)
    }

    override fun getRotationAnimation(walkAnim: String, idle: Boolean): String? {
        return when (walkAnim) {
            // After sunbathe/end, an idle turn uses rotation/0 and a moving turn has no rotation
            // animation.
            animations[1] -> if (idle) "rotation/0" else null
            else -> super.getRotationAnimation(walkAnim, idle)
        }
    }
}
