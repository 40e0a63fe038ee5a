/*
 * Runs grandpa's coffee scene on the bench. He spawns or walks to node 34 at the bench seat offset
 * and sits, and each initAnimations round then queues one coffee animation until rain or 180
 * elapsed seconds send him home through GetUp. A separate cup skeleton is loaded in prepare, and
 * onUpdate fades in its walk track by swipe velocity. The hand-held cup is shown and hidden
 * through setCoffeeVisible, which keeps its state in coffeeOn. startScene registers for "rain" and
 * pushes a "grandpa_coffee" event, and onDispose removes both.
 */
package app.grandpa

import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import app.event.ActionQueue
import geom.Vector2
import app.mood.Mood
import actors.Actor
import actors.SpineAnimationData

class GrandpaCoffee(actor: Actor, private val mood: Mood, flags: Int = 0) :
    GrandpaBaseScene("grandpa_coffee", actor, flags), ActionQueue.EventListener {

    /**
     * Set by a rain event; the next initAnimations call then ends the scene instead of picking
     * another coffee animation.
     */
    private var rained = false
    private var coffeeActor: Actor? = null

    /**
     * Mirrors whether the cup is attached to the hand, so setCoffeeVisible attaches or detaches
     * only on a real change.
     */
    private var coffeeOn = false

    /**
     * Index 0 is the sit pose that Sit and GetUp play; indices 1 to 3 are the coffee animations
     * that Action plays.
     */
    private val animations = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff"
    )

    init {
        swipeTracker.isEnabled = false
        this.actor.setScale(0.65f)

        companions.add(worldModel.grandmaActor)
    }

    private fun getSpineObject() = coffeeActor?.spineObject

    /**
     * Track 0 loops the cup's idle, and track 1 loops idle_walk at alpha 0 so onUpdate can blend
     * it in without restarting it.
     */
    private fun setupIdleAnimations(cup: Actor) {
        val cupSpine = getSpineObject()
        cupSpine?.setDefaultMix(0.5f)
        cupSpine?.setAnimation(0, "idle", true)
        val entry = cupSpine?.setAnimation(1, "idle_walk", true)
        entry?.alpha = 0f
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Repeating the sit pose gets a short 0.1 s mix; this check must come first, because the
        // next line would otherwise make it 0.
        if (cur == next && cur == animations[0]) return 0.1f
        // Entering the sit pose or idle_sniff cuts in with no mix.
        if (arrayOf(animations[0], animations[3]).asList().contains(next)) return 0.0f
        return super.getTransitionDuration(cur, next)
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)

        // Blend the cup's walking track in with the tracker's velocity
        getSpineObject()?.state?.getCurrent(1)?.let {
            // Uses the horizontal speed from the x and z velocity parts: a length of 0.75 gives
            // alpha 0.5, and a length of 1.5 or more gives full alpha 1.
            it.alpha = Math.min(Math.max(swipeTracker.getVelocity().let { v -> Vector2(v[0], v[2]).length() } / 1.5f, 0f), 1f)
        }
    }

    private fun setCoffeeVisible(visible: Boolean) {
        // Repeated calls with the same value return here, so the item is never attached twice.
        if (visible == coffeeOn) return
        coffeeOn = visible

        if (visible) {
            head.attachItemToHand(
                1,
                0,
                "cup_of_coffee",
                null,
                1f,
                1f,
                Vector2(10f, 0f),
                Vector2(0f),
                0f,
                0f,
            )
        } else {
            head.detachItem("cup_of_coffee")
        }
    }

    override fun onEvent(o: Any?) = onRainEvent(o as ActionQueue.Event)
    fun onRainEvent(event: ActionQueue.Event) {
        if (event.name == "rain") {
            rained = true

            // Drops queued coffee animations so the run mode and the homeward path chosen by
            // initAnimations are not delayed behind them.
            stateMachine.removeIf { isIdleAction(it) }
            enqueueCommand(SetModeTask("run"))
        }
    }

    private fun isIdleAction(task: ActionTask): Boolean = task is Action

    override fun onDispose() {
        coffeeActor?.dispose()
        head.detachItem("cup_of_coffee")

        // Undoes both registrations made at the end of startScene.
        actionQueue.removeListener(this)
        actionQueue.remove("grandpa_coffee")
        super.onDispose()
    }

    override fun initAnimations() {
        // On leaving, GetUp shows the cup again and replays the sit animation, and then he routes
        // to node 2 and goes home.
        if (rained || elapsedSeconds > 180f) {
            enqueueCommand(GetUp())
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeInState())
            enqueueCommand(FinishAction())
            return
        }

        // With the upper bound exclusive, this picks index 1, 2 or 3, so the sit pose at index 0
        // is never chosen here.
        enqueueCommand(Action(random.nextInt(1, 4)))
    }

    override fun prepare() {
        super.prepare()
        coffeeActor = loadSkeleton("cup_of_coffee", "idle", scale = 1f) { setupIdleAnimations(it) }
    }

    override fun startScene() {
        setDirection(1)
        // The first component is the seat x from the bench controller, and the second is fixed at
        // 65.
        val offset = Vector2(worldModel.getBenchController().getSeatOffset(spineActor), 65f)

        // Flag 1 puts him at node 34 with the offset at once; otherwise he leaves home, stretches
        // if happy and carrying no side item, and walks there.
        if (hasFlag(1)) {
            spawnWithOffset(34, offset)
        } else {
            exitHome()

            if (mood.isHappy() && !head.hasAttachedSide()) {
                enqueueCommand(StretchAction())
            }
            val action = MoveAction(
                nodeIndex = 34,
                type = MoveAction.MoveType.MOVE_OFFSET
            )
            action.setOffset(offset)
            enqueueCommand(action)
        }

        enqueueCommand(Sit())
        // Action(3) is idle_sniff, which getTransitionDuration starts with no mix.
        enqueueCommand(Action(3))

        setCoffeeVisible(true)

        actionQueue.addListener("rain", this)
        actionQueue.push(ActionQueue.Event("grandpa_coffee", this, cancelable = true))
    }

    override fun getRotationAnimation(walkAnim: String, idle: Boolean): String? {
        return when (walkAnim) {
            // While sitting, an idle turn uses rotation/0 and a moving turn has no rotation
            // animation.
            animations[0] -> if (idle) "rotation/0" else null
            else -> super.getRotationAnimation(walkAnim, idle)
        }
    }

    /**
     * Shows the cup before replaying the sit animation; unlike Action, it keeps the cup visible.
     */
    inner class GetUp : ActionTask() {
        private val label = "getup"
        override fun identifier(): String = label

        override fun update(dt: Float) {
            // This update is the same in all three tasks: it reports progress on track 0 and
            // advances the timeline by dt.
            notifyProgress(0, dt)
            updateTimeline(dt)
        }

        override fun start() {
            setCoffeeVisible(true)
            trackManager.playEntry(
                trackIndex = 0,
                data = SpineAnimationData(animations[0], false, false, true),
            )
        }
    }

    inner class Sit : ActionTask() {
        private val label = "sit"
        override fun identifier(): String = label

        override fun update(dt: Float) {
            notifyProgress(0, dt)
            updateTimeline(dt)
        }

        override fun start() {
            trackManager.play(0, animations[0], false)
        }
    }

    inner class Action(private val animationIndex: Int) : ActionTask() {
        private val label = "action($animationIndex)"
        override fun identifier(): String = label

        override fun update(dt: Float) {
            notifyProgress(0, dt)
            updateTimeline(dt)
        }

        override fun start() {
            // Hides the hand cup while a coffee animation plays.
            setCoffeeVisible(false)
            trackManager.play(0, animations[animationIndex], false)
        }
    }
}
