/*
 * Runs grandma's bench scene. doStart walks her to a seat offset at node 34, or spawns her there,
 * plays bench/start, subscribes to world events on the shared ActionQueue and posts a sticky
 * "grandma_bench" action that doFinish removes. Each initAnimations pass either queues another
 * bench/idle or, after rain or 180 seconds, queues the walk home. Starting bench/idle posts an
 * interaction_request. An accepted response from a GrandpaBenchBehavior becomes the activeAction,
 * and barks, road warnings, the tractor and grandpa turn her head.
 */
package grandma

import actors.Actor
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import app.behavior.Behavior
import app.behavior.FollowBehavior
import app.behavior.WaveBehavior
import app.cat.behavior.Cat
import util.Settings
import app.grandpa.GrandpaBenchBehavior
import app.grandpa.ActionIdle as GrandpaIdleScene
import app.landscape.head.HeadActor
import app.landscape.head.HomeHumanScript
import app.landscape.script.ActorScript
import app.landscape.script.OwnerType
import app.event.ActionQueue
import dog.DogScript
import geom.Vector2
import rs.core.log
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.gl.actor.ScriptBase

class GrandmaBench
constructor(actor: Actor, private val variant: Int, flags: Int = 0) : GrandmaScript("grandma_bench", actor, flags), ActionQueue.EventListener {
    // Set by the "rain" event and never cleared here; it blocks idle offers and sends
    // initAnimations down the leave path.
    private var raining: Boolean = false

    /** The accepted interactions so far, sent with each request. */
    private var acceptedCount = 0

    companion object {
        val benchAnimations = arrayOf(
            "bench/wake_up_grandpa",
            "bench/wake_up_grandpa2",
            "bench/wake_up_grandpa3",
            "bench/wake_up_grandpa4"
        )

    }


    // isBaseAnimAllowed returns false for every name here, including the spread benchAnimations,
    // before deferring to the parent.
    private val allAnimations = arrayOf(
        "bench/start",
        "bench/end",
        "bench/idle",
        *benchAnimations,
        "monalisa/start",
        "monalisa/idle",
        "monalisa/reaction",
        "bench/sleep_start",
        "bench/sleep_idle",
        "bench/sleep_finish",
        "bench/pet_dog"
    )


    init {
        swipeTracker.setEnabled(false)

        allowedActions.add(worldModel.grandpaActor)
    }

    private fun isIdleAvailable(): Boolean {
        // Gives the 1 or 0 sent to dogs and cats: only variant 0, dry weather and no running
        // activeAction give 1.
        return this.variant == 0 && !this.raining && this.activeAction == null
    }

    private fun aimHeadAtTarget(target: BaseActor) {
        // The head turns only while track 0's first animation is bench/start or bench/idle; during
        // any other animation the event is ignored.
        if (listOf("bench/start", "bench/idle").contains(this.spineActor.getTrackAnimationNames()[0])) {
            this.head().setHeadVariation(HeadActor.HeadVariation.TARGET, target, 8000)
        }
    }

    override fun isBaseAnimAllowed(baseAnim: String): Boolean {
        if (this.allAnimations.contains(baseAnim)) return false
        return super.isBaseAnimAllowed(baseAnim)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == "bench/end") return 0.25f
        return super.getTransitionDuration(cur, next)
    }

    fun handleEvent(event: ActionQueue.Action) {
        if (Settings.DEBUG_LOGGING && (this.verbose || this.getActor().isVisible())) log("===" + this.actor.getName() + ".onEvent(" + event.getName() + ")")
        when (event.getName()) {
            "rain" -> {
                this.raining = true
                stateMachine.removeIf { it is BenchAction && it.getActionName() == "bench/idle" }
                enqueueCommand(SetModeTask("run"))
            }

            "dog_bark", "beware_road" -> {
                val source: ScriptBase? = event.getSource()
                // A bark or warning without a source throws IllegalStateException instead of being
                // ignored.
                val target = source?.actor ?: throw IllegalStateException("Required value was null.")
                aimHeadAtTarget(target)
            }
            "interaction_request" -> {
                val requester : ScriptBase = event.getSource() ?: throw IllegalStateException("Required value was null.")
                // Grandpa always gets 1, but only while his script is the GrandpaIdleScene. A dog
                // needs owner GRANDMA, and a cat is recognized by its actor type; both get
                // isIdleAvailable's answer. Other requesters get no response.
                if (requester.actor == this.worldModel.grandpaActor && worldModel.grandpaActor.script is GrandpaIdleScene) {
                    this.actionQueue.push(ActionQueue.Action("interaction_response", this, 1))
                } else if (requester is DogScript && requester.getOwner() == OwnerType.GRANDMA) {
                    this.actionQueue.push(ActionQueue.Action("interaction_response", this, if (this.isIdleAvailable()) 1 else 0))
                } else if (requester.actor is Cat) {
                    this.actionQueue.push(ActionQueue.Action("interaction_response", this, if (this.isIdleAvailable()) 1 else 0))
                }
            }

            "interaction_response" -> {
                val responder : ActorScript = event.getSource() ?: throw IllegalStateException("Required value was null.")
                // A value of 1 means the responder accepted; acceptedCount caps further requests from
                // bench/idle at two.
                if (responder is GrandpaBenchBehavior && event.getValue() == 1) {
                    // Example: the first acceptance makes acceptedCount 1, so the next bench/idle
                    // still sends a request carrying 1; after the second it is 2 and requests
                    // stop. nextInt(2) picks wave or follow.
                    this.acceptedCount++
                    this.activeAction = (
                        if (this.random.nextInt(2) == 0)
                            WaveBehavior(responder, this, Behavior.Mode.BOTH)
                        else
                            FollowBehavior(responder, this, Behavior.Mode.BOTH))
                }
            }
            "appear" -> {
                val source : ScriptBase = event.getSource() ?: throw IllegalStateException("Required value was null.")
                if (source.actor.getName() == "tractor") {
                    (this.head()).setHeadVariation(HeadActor.HeadVariation.TARGET, source.actor)
                }
            }
            "disappear" -> {
                val disappeared : ScriptBase = event.getSource() ?: throw IllegalStateException("Required value was null.")
                // The head goes back to random only if it still targets the tractor that left, so
                // a newer target is kept.
                if (disappeared.actor.getName() == "tractor" && (this.head()).target == disappeared.actor) {
                    (this.head()).setHeadVariation(HeadActor.HeadVariation.RANDOM)
                }
            }
        }
    }

    override fun doFinish() {
        super.doFinish()
        // Pairs with doStart: this listener and the sticky action pushed there are removed.
        this.actionQueue.removeListener(this)
        this.actionQueue.remove("grandma_bench")
    }

    override fun initAnimations() {
        // A running activeAction is cancelled and cleared first, so it does not carry over into
        // the commands queued below.
        if (this.activeAction != null && !this.activeAction!!.isFinished()) this.activeAction?.cancel()
        this.activeAction = null
        // Example: elapsedSeconds 181 leaves even when dry, while exactly 180 with variant 0
        // queues another idle. A non-zero variant that is not leaving queues nothing.
        if (this.raining || this.elapsedSeconds > 180f) {
            // Leave order: bench/end to stand up, route to node 2, then HomeInState and
            // FinishAction end the script.
            this.enqueueCommand(this.BenchAction("bench/end"))
            this.enqueueCommand(RouteToNodeTask(2))
            this.enqueueCommand(NoOpAction())
            this.enqueueCommand(HomeInState())
            this.enqueueCommand(FinishAction())
        } else if (this.variant == 0) {
            this.enqueueCommand(this.BenchAction("bench/idle"))
        }
    }


    override fun doStart() {
        this.setDirection(1)
        val seatPoint = Vector2(this.worldModel.benchController.getSeatOffset(this.actor), 65.0f)
        // Flag 1 places her at the seat at once; otherwise she walks there at speed 2 with an
        // exact-offset move. bench/start follows either way.
        if (this.hasFlag(1)) {
            this.spawnWithOffset(34, seatPoint)
        } else {
            this.setSpeed(2)
            val moveAction = MoveAction(34, MoveAction.MoveType.MOVE_OFFSET_EXACT)
            moveAction.setOffset(seatPoint)
            this.enqueueCommand(moveAction)
        }

        this.enqueueCommand(this.BenchAction("bench/start"))
        this.actionQueue.addListener("rain", this)
        this.actionQueue.addListener("appear", this)
        this.actionQueue.addListener("disappear", this)
        this.actionQueue.addListener("dog_bark", this)
        this.actionQueue.addListener("beware_road", this)
        this.actionQueue.addListener("interaction_request", this)
        this.actionQueue.addListener("interaction_response", this)
        this.addApproach(ActorScript.ApproachData("grandpa", dist = 100.0f))
        this.actionQueue.push(ActionQueue.Action("grandma_bench", this, sticky = true))
        // The parent starts only after the commands, listeners and approach are in place.
        super.doStart()
    }

    override fun onEvent(event: Any?) {
        handleEvent(event as ActionQueue.Action)
    }

    override fun getWalkIdleAnim(walkAnim: String, twoPartIdle: Boolean): String? {
        if (walkAnim == "bench/start" || walkAnim == "bench/end")
            // The two transition animations idle on "rotation/0" for a two-part idle and on
            // nothing otherwise.
            return if (twoPartIdle) "rotation/0" else null

        return super.getWalkIdleAnim(walkAnim, twoPartIdle)
    }

    override fun onApproached(data: ActorScript.ApproachData) {
        // A null cachedActor throws, and grandpa's approach still passes through aimHeadAtTarget's
        // animation check.
        val cachedActor = data.cachedActor ?: throw IllegalStateException("Required value was null.")
        if (cachedActor.getName() == "grandpa") {
            aimHeadAtTarget(cachedActor)
        }
    }

    inner class BenchAction
    constructor(private val actionName: String) : ActionTask() {
        override val taskName: String = "action"

        override fun update(deltaSeconds: Float) {
            this@GrandmaBench.updateTimeline(deltaSeconds)
            updateTrack(0, deltaSeconds)
        }

        override fun start() {
            this@GrandmaBench.trackManager.play(0, this.actionName, false)

            // Requests are sent only from idle and only while fewer than two accepted interactions
            // happened; acceptedCount is passed as the value.
            if (this.actionName == "bench/idle" && acceptedCount < 2) {
                this@GrandmaBench.actionQueue.push(ActionQueue.Action("interaction_request", this@GrandmaBench, this@GrandmaBench.acceptedCount))
            }
        }

        fun getActionName(): String {
            return this.actionName
        }
    }
}
