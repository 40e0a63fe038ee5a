/*
 * Runs grandpa's shaman scene: he spawns near a dance spot or walks there from home, plays the
 * start, idle and dance animations with "buben" in his hand, then walks to node 2 and goes home.
 * doStart queues the whole outing and then listens for "rain". If rain comes during a shaman
 * animation, onEvent drops the queue, queues a finish and a joy jump before the way home, and
 * raises joy. prepare builds the hidden "buben" actor, and doDispose removes it along with the
 * listener and the hand item.
 */
package app.grandpa

import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.event.ActionQueue
import app.landscape.head.HomeHumanScript
import actors.Actor
import geom.Vector2
import app.mood.Mood

class GrandpaShaman(actor: Actor, private val mood: Mood, flags: Int = 0) : GrandpaBaseScene("grandpa_shaman", actor, flags), ActionQueue.EventListener {

    private val shamanAnims = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )

    /**
     * Shaman and joy animations turn with "rotation/0" and get no animation when not turning; all
     * other walk animations use the base choice.
     */
    override fun getRotationAnimation(walkAnim: String, isTurn: Boolean): String? {
        return if (walkAnim in shamanAnims) {
            if (isTurn) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, isTurn)
        }
    }

    /**
     * The "buben" actor is in the world container only if it loaded while the model was live,
     * hence the null-safe removal.
     */
    override fun doDispose() {
        super.doDispose()

        actionQueue.removeListener(this)
        headActor.detachItem("buben")
        worldModel.container.getChildByName("buben")?.let { worldModel.container.removeChild(it) }
    }

    override fun initAnimations() {
        enqueueCommand(AnimationAction(shamanAnims[1]))
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeHumanScript.HomeInState())
        enqueueCommand(FinishAction())
    }

    override fun doStart() {
        // the dance spot lies on the way from one node of a random pair to the other
        val entry = mapOf(2 to 0, 3 to 1).entries.random()

        // fraction lies in [0.4, 0.6). If node entry.key is at x=100, node entry.value is at x=0
        // and fraction is 0.5, then deltaPos.x is 50, so grandpa stops 50 units from entry.value
        // toward entry.key.
        val fraction = random.nextFloat() * 0.2f + 0.4f
        val deltaPos = pathGrid.getNode(entry.key).position.minus(pathGrid.getNode(entry.value).position).times(fraction)

        if (hasFlag(1)) {
            spawnWithOffset(entry.value, deltaPos.x)
        } else {
            exitHome()
            if (mood.isSleepy() && !headActor.hasAttachedSide()) {
                enqueueCommand(StretchAction())
            }
            // Reaching node 1 goes by way of node 3 first.
            if (entry.value == 1) {
                enqueueCommand(MoveAction(3, MoveAction.MoveType.MOVE))
            }
            val moveAction = MoveAction(entry.value, MoveAction.MoveType.MOVE_OFFSET)
            moveAction.setOffset(Vector2(deltaPos.x, 0f))
            enqueueCommand(moveAction)
        }

        enqueueCommand(AnimationAction(shamanAnims[0]))
        enqueueCommand(AnimationAction(shamanAnims[2]))
        enqueueCommand(AnimationAction(shamanAnims[3]))
        // On about half of the starts, the idle animation plays again after the dance.
        if (random.nextBoolean()) {
            enqueueCommand(AnimationAction(shamanAnims[2]))
        }

        headActor.setKeepHead(true)
        headActor.attachItemToHand(1, 0, "buben", null, 0f, 1f, Vector2(0f, -25f))
        super.doStart()

        actionQueue.addListener("rain", this)
    }

    override fun onEvent(event: ActionQueue.Action) {
        if (event.name != "rain") {
            return
        }

        // Rain cuts the scene short only while a shaman animation plays on track 0; it is ignored
        // on the walk out and on the way home.
        if (spineActor.trackAnimationNames[0] !in shamanAnims) {
            return
        }
        stateMachine.clear()
        enqueueCommand(AnimationAction(shamanAnims[1]))
        enqueueCommand(AnimationAction(shamanAnims[4]))
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeHumanScript.HomeInState())
        enqueueCommand(FinishAction())

        mood.addJoy(0.5f)
    }

    override fun prepare() {
        super.prepare()

        val buben = Actor(landscapeView)
        buben.isVisible = false
        buben.name = "buben"
        buben.setSkeletonFolder("grandpa")
        buben.setAtlasName("grandpa")
        buben.setSkeletonFiles(arrayOf("buben.skel"))
        buben.setDefaultAnimation("animation")
        buben.scale = 1f
        buben.setOnLoaded { _ ->
            val model = worldModel
            if (!model.isDisposed) model.container.addChild(buben)
        }
    }
}
