/*
 * Runs grandma's coffee scene at the bench seat. She walks or spawns to the seat offset at node 34
 * with a cup item on her hand, and CoffeeAction tasks play coffee/start, coffee/idle or coffee/end
 * on track 0. Each initAnimations pass queues another idle while dry and within 180 seconds, and
 * otherwise coffee/end and the walk home to FinishAction. A cup skeleton is loaded in prepare and
 * disposed in doFinish, which also removes the hand item, this listener and the sticky
 * "grandma_coffee" action.
 */
package grandma

import actors.Actor
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import app.landscape.head.HeadActor
import app.landscape.head.HomeHumanScript
import app.event.ActionQueue
import geom.Vector2
import rs.lib.mp.gl.actor.ScriptBase

class GrandmaCoffee
constructor(
    actor: Actor,
    flags: Int = 0
) : GrandmaScript("grandma_coffee", actor, flags), ActionQueue.EventListener {

    private var raining: Boolean = false
    // Assigned in prepare and disposed in doFinish, so prepare must run first or the lateinit read
    // throws.
    private lateinit var cupActor: Actor

    // Makes setCupVisible a no-op when the requested state already holds, so the item is never
    // attached twice.
    private var cupVisible: Boolean = false

    // Indexed by CoffeeAction: 0 start, 1 end, 2 idle.
    private val coffeeAnimations = arrayOf("coffee/start", "coffee/end", "coffee/idle")


    init {
        this.getActor().setScale(0.65f)
        this.swipeTracker.setEnabled(false)
        this.allowedActions.add(this.worldModel.grandpaActor)
    }

    private fun setCupVisible(visible: Boolean) {
        // Throws IllegalStateException unless the actor is a HeadActor, even when nothing would
        // change.
        check(this.getActor() is HeadActor)
        if (visible == this.cupVisible) return
        this.cupVisible = visible
        if (visible)
            (this.getActor() as HeadActor).attachItemToHand(0, 0, "cup", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        else
            (this.getActor() as HeadActor).detachItem("cup")
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Leaving coffee/end blends over 0.25 and leaving coffee/start switches with no blend;
        // other pairs use the parent's duration.
        if (cur == this.coffeeAnimations[1])
            return 0.25f
        if (cur == this.coffeeAnimations[0])
            return 0f
        return super.getTransitionDuration(cur, next)
    }

    fun handleEvent(event: ActionQueue.Action) {
        when (event.getName()) {
            "rain" -> {
                this.raining = true
                // Every queued CoffeeAction is dropped, not only idle ones as on the bench.
                this.stateMachine.removeIf { it is CoffeeAction }
                this.enqueueCommand(SetModeTask("run"))
            }

            "disappear" -> {
                val source : ScriptBase = event.getSource() ?: throw IllegalStateException("Required value was null.")
                if (source.actor.getName() == "tractor") {
                    val headActor = this.head()
                    // Resets the head only if it still aims at the departing tractor.
                    if (headActor.target == source.actor)
                        headActor.setHeadVariation(HeadActor.HeadVariation.RANDOM)
                }
            }
        }
    }

    override fun doFinish() {
        super.doFinish()
        this.cupActor.dispose()
        (this.head()).detachItem("cup")
        this.actionQueue.removeListener(this)
        this.actionQueue.remove("grandma_coffee")
    }

    override fun initAnimations() {
        // Example: elapsedSeconds 180 still queues idle, 180.5 leaves, and rain leaves at any
        // time.
        if (!this.raining && this.elapsedSeconds <= 180) {
            this.enqueueCommand(this.CoffeeAction(2))
        } else {
            this.enqueueCommand(this.CoffeeAction(1))
            this.enqueueCommand(RouteToNodeTask(2))
            this.enqueueCommand(NoOpAction())
            this.enqueueCommand(HomeInState())
            this.enqueueCommand(FinishAction())
        }
    }

    override fun doStart() {
        this.setDirection(1)
        // The sticky action is pushed before she moves, and listeners are added only after
        // super.doStart, unlike the bench scene.
        this.actionQueue.push(ActionQueue.Action("grandma_coffee", this, sticky = true))
        val seatPoint = Vector2(this.worldModel.benchController.getSeatOffset(this.actor), 65.0f)
        // Flag 1 spawns her seated and skips coffee/start; walking uses speed 1 and then plays
        // coffee/start.
        if (this.hasFlag(1)) {
            this.spawnWithOffset(34, seatPoint)
        } else {
            this.setSpeed(1)
            val moveAction = MoveAction(34, MoveAction.MoveType.MOVE_OFFSET_EXACT)
            moveAction.setOffset(seatPoint)
            this.enqueueCommand(moveAction)
            this.enqueueCommand(this.CoffeeAction(0))
        }
        this.setCupVisible(true)
        super.doStart()
        this.actionQueue.addListener("rain", this)
        this.actionQueue.addListener("disappear", this)
    }

    override fun onEvent(event: Any?) {
        handleEvent(event as ActionQueue.Action)
    }

    override fun prepare() {
        super.prepare()
        this.cupActor = this.loadSkeleton("cup", "animation", 1f){cup->
            cup.getSpineObject().setAnimation(0, "animation", true)
        }
    }

    override fun getWalkIdleAnim(walkAnim: String, twoPartIdle: Boolean): String? {
        if (walkAnim == this.coffeeAnimations[1])
            return if (twoPartIdle) "rotation/0" else null

        return super.getWalkIdleAnim(walkAnim, twoPartIdle)
    }

    inner class CoffeeAction
    constructor(private val animIndex: Int) : ActionTask() {
        override val taskName: String = "action"

        override fun update(dt: Float) {
            this@GrandmaCoffee.updateTimeline(dt)
            updateTrack(0, dt)
        }

        override fun start() {
            // Index 2 (idle) hides the cup and 1 (end) shows it again; 0 (start) leaves it as it
            // is.
            if (this.animIndex == 2) {
                this@GrandmaCoffee.setCupVisible(false)
            } else if (this.animIndex == 1) {
                this@GrandmaCoffee.setCupVisible(true)
            }
            this@GrandmaCoffee.trackManager.play(0, coffeeAnimations[this.animIndex], false)

        }
    }
}
