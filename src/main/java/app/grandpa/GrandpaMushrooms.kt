/*
 * Runs grandpa's mushroom-picking scene. He reaches node 36 carrying a basket, and each
 * initAnimations round may play a pluck animation and then either edges along in 50-unit steps or
 * turns around. This repeats until rain or 120 elapsed seconds send him home. The rain listener
 * added in startScene sets rained and switches to run mode, and onDispose detaches the basket and
 * removes the listener.
 */
package app.grandpa

import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.AnimationAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import app.event.ActionQueue
import geom.Vector2
import app.mood.Mood
import random.WeightedRandom
import actors.Actor
import util.MathUtils

class GrandpaMushrooms(actor: Actor, private val mood: Mood, flags: Int = 0) :
    GrandpaBaseScene("grandpa_mushrooms", actor, flags), ActionQueue.EventListener {

    private var rained = false
    private val animations = arrayOf(
        "pluck_the_mushroom/it_seemed",
        "pluck_the_mushroom/pluck_the_mushroom",
    )

    /**
     * Holds the mushroom node's position, read in startScene; initAnimations measures the distance
     * from here.
     */
    private var position = Vector2(0f, 0f)
    private val mushroomNode = 36

    fun onRainEvent(event: ActionQueue.Event) {
        if (event.name == "rain") {
            rained = true

            enqueueCommand(SetModeTask("run"))
        }
    }

    override fun onDispose() {
        super.onDispose()

        head.detachItem("basket")
        actionQueue.removeListener(this)
    }

    override fun initAnimations() {
        // Resets the playback speed, slowed to 0.6 below, so the walk home runs at normal speed.
        if (rained || elapsedSeconds > 120f) {
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeInState())
            enqueueCommand(FinishAction())

            spineActor.speed = 1f
            return
        }

        // All three weights are equal: 0 queues no animation, 1 plays it_seemed and 2 plays
        // pluck_the_mushroom, and the step or turn below follows in every case.
        val pick = WeightedRandom(
            items = arrayOf(
                Pair(1f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
            )
        ).next()

        when (pick) {
            1 -> {
                enqueueCommand(AnimationAction(animations[0]))
            }
            2 -> {
                enqueueCommand(AnimationAction(animations[1]))
            }
        }

        val delta = position.toArray()[0] - worldPosition.toArray()[0]
        val flip = if (direction == 1) 1 else 0

        // Turn around when the target lies behind or too far ahead
        if (delta > 700f && flip != 0 || delta < 0f && flip == 0) {
            val turnDirection = MathUtils.oppositeDirection(direction)
            enqueueCommand(TurnState(turnDirection))
            return
        }

        // The -delta offset cancels the node distance, so each round grandpa steps 50 units on the
        // way he faces.
        val step = if (flip != 0) -50 else 50
        val action = MoveAction(
            nodeIndex = mushroomNode,
            type = MoveAction.MoveType.MOVE_OFFSET
        )
        // Example: node at x 1000, grandpa at x 900, not facing direction 1, gives delta 100 and
        // offset -100 + 50 = -50, so the target is x 950.
        action.setOffset(Vector2(-delta + step, 0f))
        enqueueCommand(action)

        spineActor.speed = 0.6f
    }

    override fun startScene() {
        // Must be set before moveTo and before initAnimations reads it.
        position = pathGrid.getNode(mushroomNode).position

        if (hasFlag(1)) {
            moveTo(position)
        } else {
            exitHome()

            if (mood.isHappy() && !head.hasAttachedSide()) {
                enqueueCommand(StretchAction())
            }
            enqueueCommand(RouteToNodeTask(mushroomNode))
        }

        head.setKeepHead(true)

        // The basket goes on hand 1 at (0, -45); prepare loads its skeleton beforehand.
        head.attachItemToHand(
            1,
            1,
            "basket",
            null,
            0f,
            1f,
            Vector2(0f, -45f),
        )

        super.startScene()

        actionQueue.addListener("rain", this)
    }

    override fun onEvent(o: Any?) = onRainEvent(o as ActionQueue.Event)

    override fun prepare() {
        super.prepare()
        loadSkeleton("basket", "animation", scale = 1f)
    }

    override fun getRotationAnimation(walkAnim: String, idle: Boolean): String? {
        return when (walkAnim) {
            // Both pluck animations use rotation/0 for an idle turn and no rotation animation
            // while moving.
            animations[0], animations[1] -> if (idle) "rotation/0" else null
            else -> super.getRotationAnimation(walkAnim, idle)
        }
    }
}
