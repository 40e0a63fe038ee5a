/*
 * Seats the grandpa on the bench and keeps him there with animation tasks until rain or a time
 * limit ends the visit. build queues the walk out of the home, an optional stretch, the move to
 * the seat, the sit and a first feeding, then subscribes to rain events. Each initAnimations call
 * then queues either one more weighted bench animation or the chain that gets him up and sends him
 * home. A rain event only sets rainTriggered and queues a run mode, so the switch to leaving
 * happens at the next initAnimations call, and dispose drops the rain subscription.
 */
package app.grandpa

import actors.Actor
import actors.SpineAnimationData
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.SetModeTask
import app.landscape.head.HomeHumanScript
import app.event.ActionQueue
import geom.Vector2
import app.mood.Mood
import random.WeightedRandom

class BenchScene(actor: Actor, private val mood: Mood, flags: Int = 0) : GrandpaBaseScene("grandpa_bench_chicken_feed", actor, flags), ActionQueue.EventListener {
    /**
     * Set by a rain event and never cleared; once true, initAnimations stops queuing bench
     * animations.
     */
    private var rainTriggered = false
    /**
     * Guards the single feeding per BenchAction run: start re-arms it, and update clears it right
     * after feed(34).
     */
    private var waitingForFeed = true
    /**
     * Index 0 is the sit clip shared by sitting, getting up, the transition override and the walk
     * override; indices 1 to 3 are the clips BenchAction plays.
     */
    private val animations = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")
    /**
     * Each pair gives a weight and an animations index; the feeding clip at index 3 carries weight
     * 2 of the total 4, and the two idles carry 1 each.
     */
    private val feedPicker = WeightedRandom<Int>(arrayOf(
        Pair(1f, 1),
        Pair(1f, 2),
        Pair(2f, 3)
    ))

    init {
        // Runs at construction: swipes stay off for the whole scene, and the bench joins the
        // passable bodies before build queues the walk to the seat.
        swipeTracker.setEnabled(false)
        getPassableBodies().add(worldModel.getBenchController())
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Only a change from the sit clip to itself gets the short 0.1 s blend; every other pair
        // uses the base duration.
        if (cur == next && cur == animations[0]) return 0.1f
        return super.getTransitionDuration(cur, next)
    }

    fun onRainEvent(e: ActionQueue.Action) {
        if (e.getName() == "rain") {
            rainTriggered = true
            enqueueCommand(SetModeTask("run"))
        }
    }

    override fun dispose() {
        super.dispose()
        actionQueue.removeListener(this)
    }

    override fun initAnimations() {
        // Checked on each call: at 121 s with no rain the loop stops and the exit chain is queued,
        // while at 60 s another BenchAction is queued instead.
        if (rainTriggered || elapsedSeconds > 120f) {
            enqueueCommand(GetUpAction())
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeHumanScript.HomeInState())
            enqueueCommand(FinishAction())
            return
        }
        enqueueCommand(BenchAction(feedPicker.next()))
    }

    inner class GetUpAction : ActionTask() {
        override val name = "getup"

        override fun start() {
            trackManager.playEntry(0, SpineAnimationData(animations[0], false, false, true))
        }

        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateTimeline(dt)
        }
    }

    inner class BenchAction(private val actionIndex: Int) : ActionTask() {
        override val name: String = "action($actionIndex)"

        override fun start() {
            waitingForFeed = true
            trackManager.play(0, animations[actionIndex], false)
        }

        override fun update(dt: Float) {
            // The track 0 entry may be null before playback starts, and then no feeding is checked
            // on that frame.
            val entry = spineActor.trackEntries[0]
            // The chickens are fed once, halfway through the feeding animation
            if (actionIndex == 3 && waitingForFeed && entry != null) {
                // Fraction of the clip played so far, e.g. 1.1 s into a 2 s clip gives 0.55, which
                // passes the check below.
                val progress = entry.trackTime / entry.trackDuration
                if (progress > 0.5f) {
                    worldModel.chickenFlock.feed(34)
                    waitingForFeed = false
                }
            }
            updateTrack(0, dt)
            updateTimeline(dt)
        }
    }

    override fun build() {
        exitHome()
        if (mood.isTired() && !head().hasAttachedSide) {
            enqueueCommand(StretchAction())
        }
        val seatOffset = worldModel.getBenchController().getSeatOffset(character)
        val target = Vector2(seatOffset, 65f)
        val move = MoveAction(34, MoveAction.MoveType.MOVE_OFFSET)
        move.setOffset(target)
        enqueueCommand(move)
        enqueueCommand(SitAction())
        enqueueCommand(BenchAction(3))
        super.build()
        // Registered only after the task queue is built, so rain is handled from here until
        // dispose removes the listener.
        actionQueue.addListener("rain", this)
    }

    override fun onEvent(o: Any?) {
        // A payload that is not an ActionQueue.Action, null included, throws a ClassCastException
        // here; events with other names are ignored by onRainEvent.
        onRainEvent(o as ActionQueue.Action)
    }

    override fun resolveWalkAnim(walkAnim: String, useRotation: Boolean): String? {
        // While seated, the sit clip maps to rotation/0 when rotation is used and to no walk
        // animation otherwise.
        if (walkAnim == animations[0]) return if (useRotation) "rotation/0" else null
        return super.resolveWalkAnim(walkAnim, useRotation)
    }

    inner class SitAction : ActionTask() {
        override val name: String = "sit"

        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateTimeline(dt)
        }

        override fun start() {
            trackManager.play(0, animations[0], false)
        }
    }
}
