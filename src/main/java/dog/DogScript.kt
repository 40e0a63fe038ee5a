/*
 * Base of the dog scripts, built on AnimalScript: it tunes how animations blend and how fast they
 * play, adds to the set of move animations, and on the bench level picks a bench behavior from
 * what the action queue holds. Nested ActionTask states (pet, howl, action, turn to run, waiting
 * on the tail and head tracks, head permission) are queued by subclasses, and several of them hand
 * control back by setting a fresh IdleCommand. Lifecycle overrides wrap the base doInit, doStart
 * and doFinish to call the subclass hooks. setState reports a replaced task to onTaskFinish once
 * that task has finished. When a script ends, findNextScript continues with a new IdleDog.
 */
package dog

import actors.Actor
import actors.SpineAnimationData
import app.animal.task.ActionTask
import app.animal.task.IdleCommand
import app.grandpa.GrandpaDogPlay
import app.landscape.script.BaseScript
import app.landscape.script.HumanType
import app.village.animal.AnimalLevelBehavior
import app.village.animal.AnimalScript
import util.RandomUtil
import app.event.ActionQueue
import events.HumanAnimNames
import geom.ColorTransform
import geom.Vector2
import kotlin.math.exp
import kotlin.random.Random
import level.LevelData.LevelType
import util.Clock
import util.MathUtils
import util.Settings
import scripting.Script

abstract class DogScript protected constructor(
    actor: Actor,
    flags: Int = 0
) : AnimalScript(
    "dog",
    actor,
    flags
) {
    /**
     * The cast throws ClassCastException when the actor is not a DogActor, so every dog script
     * must be built on one.
     */
    protected val dogActor: DogActor = actor as DogActor
    /**
     * Seconds left in the Z easing done by updateFade; only a positive value moves the body.
     */
    private var fadeRemaining = 0f
    /**
     * The worldZ that updateFade eases the body toward while fadeRemaining is positive.
     */
    private var lerpTargetZ = 0f
    override val actorScale: Float
        get() = Settings.getUiScale()
    protected var offset2: Vector2 = Vector2(0f)

    init {
        swipeTracker.setSpeedFactor(2f)
    }

    /**
     * Dog scripts refuse every level-to-level transition.
     */
    override fun isTransitionAllowed(from: LevelType, to: LevelType): Boolean {
        return false
    }

    /**
     * Rules are checked from top to bottom and the first match wins, so their order matters. For
     * example, prev "idle/seat" into SHUFFLE_ANIMS[0] returns 0.5 before the broader idle rule
     * below could give 0.3. Any prev starting with "entrance_script/" returns 0 whatever comes
     * next.
     */
    override fun getTransitionDuration(prev: String, next: String): Float {
        if (prev.startsWith("entrance_script/")) return 0f
        if (prev == "walk/stay" && next.startsWith("walk/turn")) return 0.3f
        if (prev == "walk/default" && next.startsWith("walk/turn")) return 0.05f
        if (prev == "run/default" && next == "run/turn") return 0.1f
        if (prev.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") return 0f
        if (prev == "run/start" && next == "run/default") return 0.2f
        if (prev == "run/default" && next == "run/end") return 0.25f
        if (prev == "run/end" && next == "walk/stay") return 0.25f
        if (prev == "run/default" && next == "walk/default") return 0.25f
        if (prev == "walk/default" && next.startsWith("walk/stay")) return 0.3f
        if (prev == "walk/stay" && next.startsWith("walk/default")) return 0.6f
        if (prev == DogActor.SHUFFLE_ANIMS[3] && next == "walk/default") return 0.1f
        if (prev == DogActor.SHUFFLE_ANIMS[1] && next == "idle/tracks/head_stick") return 0.2f
        if (next == DogActor.SHUFFLE_ANIMS[1]) return 0.3f
        if (next == DogActor.SHUFFLE_ANIMS[14]) return 0f
        if (prev == "idle/seat" && next == DogActor.SHUFFLE_ANIMS[0]) return 0.5f
        if (prev.startsWith("idle/") && next == DogActor.SHUFFLE_ANIMS[0]) return 0.3f
        if (prev.startsWith("idle/") && next == "run/start") return 0.3f
        if (prev.startsWith("idle/") && next == "walk/default") return 0.7f
        if (prev == DogActor.SHUFFLE_ANIMS[0] && next == "run/end") return 0.2f
        if (next.startsWith("walk/tracks/")) return 0.35f
        // The "head_stick" test must come before the "idle/tracks/head_" test, because
        // "idle/tracks/head_stick…" also matches that prefix and would otherwise blend over 0.5
        // instead of cutting at 0. Unmatched pairs fall back to the base duration.
        return if (next.startsWith("idle/tracks/head_stick")) 0f else if (next.startsWith(
                "idle/tail_"
            ) || next.startsWith("idle/tracks/head_")
        ) 0.5f else super.getTransitionDuration(prev, next)
    }

    override fun applyAttachments() {
        super.applyAttachments()
        // Shows the red pivot marker only in debug mode or while the actor is staging.
        if (Settings.isDebug() || actor.isStaging) {
            actor.spineObject.setAttachment("pivot", "spot_red")
        }
    }

    override fun updateFade(delta: Long) {
        super.updateFade(delta)
        // While the current state is an IdleCommand, each update swaps in a fresh IdleCommand
        // through setState, which also lets onTaskFinish see the old one.
        if (stateMachine.current is IdleCommand) {
            setState(IdleCommand())
        }
        // delta arrives in milliseconds; it is turned into seconds and capped at 0.1, so a 250 ms
        // hitch counts as 0.1 s.
        val seconds = delta * 0.001f
        var dt = Math.min(seconds, 0.1f)
        if (fadeRemaining > 0f) {
            fadeRemaining -= dt
            // Each step keeps exp(-3·dt) of the remaining gap. At dt 0.1 that is about 0.74, so
            // roughly a quarter of the distance to lerpTargetZ closes per 0.1 s.
            val z = body.worldZ
            // Ease worldZ toward lerpTargetZ while the fade lasts
            body.worldZ = lerpTargetZ + (z - lerpTargetZ) * exp(-dt * 3f)
        }
    }

    override fun getAnimationSpeed(trackId: Int, animationName: String): Float {
        // These two clips always play at normal speed, overriding whatever the base class would
        // return.
        return if (animationName == DogActor.SHUFFLE_ANIMS[0]) 1f else if (animationName == DogActor.SHUFFLE_ANIMS[1]) 1f else super.getAnimationSpeed(
            trackId,
            animationName
        )
    }

    override fun getMoveAnimationNames(): Set<String> {
        val moveAnimationNames = super.getMoveAnimationNames()
        val anims = DogActor.SHUFFLE_ANIMS
        // Indices 3 through 13 of SHUFFLE_ANIMS, eleven names, also count as movement on top of
        // the base set.
        val additionalSet = setOf(anims[3], anims[4], anims[5], anims[6], anims[7], anims[8], anims[9], anims[10], anims[11], anims[12], anims[13])
        return moveAnimationNames + additionalSet
    }

    /**
     * Whatever script ends, the dog continues with a new IdleDog.
     */
    override fun findNextScript(): AnimalScript? {
        return IdleDog(actor)
    }

    override fun createTransition(): BaseScript? {
        // Only the bench level yields a transition; every other level gets null.
        return if (level === LevelType.BENCH) pickBenchBehavior() else null
    }

    private fun pickBenchBehavior(): AnimalLevelBehavior? {
        // Music wins over any waiting human: if "music_play" is queued, no human is considered.
        if (actionQueue.contains("music_play")) {
            return BenchBehavior(this)
        }
        val candidates = ArrayList<HumanBenchBehavior>()
        for (human in HumanType.entries) {
            // A human qualifies when its animation name is queued and the time since
            // dogActor.timeMs exceeds a threshold drawn afresh for each human, from 10 to 99
            // seconds. With timeMs 30 000 ms ago, a draw of 25 qualifies and a draw of 40 does
            // not.
            if (actionQueue.contains(HumanAnimNames.nameFor(human)) && Clock.now() - dogActor.timeMs > Random.nextInt(
                    10,
                    100
                ) * 1000L
            ) {
                candidates.add(HumanBenchBehavior(human, this))
            }
        }
        if (!candidates.isEmpty()) {
            // One qualifying human is picked at random; with none, the method returns null and no
            // transition is made.
            return RandomUtil.randomElement(candidates.toTypedArray())
        }
        return null
    }

    /**
     * Yields the grandpa's current script only when it is a GrandpaDogPlay, otherwise null.
     */
    private fun dogPlayScript(): GrandpaDogPlay? {
        val current = worldModel.grandpaActor.getScript()
        var script: GrandpaDogPlay? = null
        if (current is GrandpaDogPlay) {
            script = current
        }
        return script
    }

    /**
     * Walks the dog to a spot beside the grandpa during the grandpa's dog-play script, after
     * queuing "walk/end" and then SHUFFLE_ANIMS[7] on track 0.
     */
    inner class PetState : ActionTask() {
        override val name: String
            get() = "pet"

        override fun tick(delta: Float) {
            // Throws whenever the grandpa is not running GrandpaDogPlay, so this state must only
            // be queued while that play is active.
            val script = dogPlayScript() ?: throw IllegalArgumentException("Required value was null.")
            val target = script.worldPosition
            // The first component is shifted by -65 and the second by +1; the second is then used
            // as the Z target.
            target.values[0] += -65
            target.values[1] += 1f
            // Move toward the spot beside the grandpa
            val coef = exp(-delta * 2f)
            body.worldX = target.values[0] + (body.worldX - target.values[0]) * coef
            body.worldZ = target.values[1] + (body.worldZ - target.values[1]) * coef
            updateTrack(0, delta)
        }

        override fun enter() {
            val trackedAnimNames = DogActor.SHUFFLE_ANIMS
            trackManager.playEntry(0, SpineAnimationData("walk/end", false))
            trackManager.playEntry(0, SpineAnimationData(trackedAnimNames[7], false, true))
        }
    }

    /**
     * Stops the dog and plays the howl clip count times in a row on track 0, each one pushing a
     * bark into the action queue.
     */
    inner class HowlState(private val count: Int) : ActionTask() {
        override val name: String
            get() = "howl"

        override fun tick(delta: Float) {
            updateTrack(0, delta)
        }

        override fun enter() {
            body.isVisible = true
            // Zeroes all three velocity components so the dog stands still while howling.
            val velocity = swipeTracker.getVelocity()
            velocity.values[0] = 0f
            velocity.values[1] = 0f
            velocity.values[2] = 0f
            var n = count
            // A count of 0, as SitDog and MusicSitDog pass, still gives one howl.
            if (n == 0) {
                n = 1
            }
            for (i in 0 until n) {
                // Each queued howl clip plays its sound and posts its bark as it starts, so n howls
                // are heard one after another.
                trackManager.play(
                    0,
                    DogActor.SHUFFLE_ANIMS[11],
                    false,
                    true
                )?.setListener { _, eventType, _, _ -> if (eventType == 0) {
                soundPlayer.loadVillageSound("village_dog_howl")
                actionQueue.push(ActionQueue.Action("dog_bark", this@DogScript))
                } }
            }
        }
    }

    /**
     * Plays SHUFFLE_ANIMS[id] once on track 0; id indexes the array directly, so it must lie
     * within the array's bounds.
     */
    inner class ActionState(private val id: Int) : ActionTask() {
        override val name: String
            get() = "action"

        override fun tick(delta: Float) {
            updateTrack(0, delta)
        }

        override fun enter() {
            // For ids 16 and 17, every running track is stopped first, so nothing layered keeps
            // playing under the clip.
            if (id == 16 || id == 17) {
                trackManager.stopAll()
            }
            body.isVisible = true
            trackManager.play(0, DogActor.SHUFFLE_ANIMS[id], false)
        }
    }


    /**
     * Turns the dog around into a run unless it already faces the requested direction, then
     * resumes idling.
     */
    inner class TurnToRunState(private val direction: Int) : ActionTask() {
        override val name: String
            get() = "turn2run"

        override fun tick(delta: Float) {
            val track = actor.trackEntries[0]
            // Waits until the turn clip on track 0 is finished or gone, then flips the script
            // direction and gives the dog a quarter of its speed in the new direction.
            if (track == null || track.isComplete()) {
                this@DogScript.direction = MathUtils.flip(this@DogScript.direction)
                swipeTracker.setVelocity(ColorTransform(
                    speed * 0.25f * MathUtils.sign(this@DogScript.direction),
                    0f,
                    0f
                ))
                setState(IdleCommand())
            }
        }

        override fun enter() {
            // Maps the current facing to 0 or 1: if sign yields -1 the right side is 0, and if it
            // yields 1 the right side is 1. A request that matches the current facing goes
            // straight to idle without turning.
            if (direction == (MathUtils.sign(this@DogScript.direction) + 1) / 2) {
                setState(IdleCommand())
            } else {
                startRunning()
                trackManager.playEntry(0, SpineAnimationData("run/turn", false))
            }
        }
    }

    /**
     * Stops the tail track and waits out a 300 ms countdown before ending.
     */
    inner class WaitTailState : ActionTask() {
        private var tailCountdown = 0
        override val name: String
            get() = "waitTail"

        override fun tick(delta: Float) {
            waitFor(delta) { countdownTail(delta) }
        }

        private fun countdownTail(dt: Float): Boolean {
            // Each tick removes the elapsed milliseconds, capped at 50 per tick, so the wait takes
            // at least 6 ticks; at 16 ms per tick it ends on the 19th.
            tailCountdown -= Math.min(50, (dt * 1000f).toInt())
            return tailCountdown <= 0
        }

        override fun enter() {
            tailCountdown = 300
            // Track 1 is stopped with 0.3, which is the countdown converted to seconds.
            trackManager.stop(1, tailCountdown * 0.001f)
        }
    }

    /**
     * Sets dogActor.autoAdvance and returns to idle at once; the state's name carries the flag,
     * such as "allowHead(false)".
     */
    inner class AllowHeadState(private val allowHead: Boolean) : ActionTask() {
        private val label = "allowHead($allowHead)"
        override val name: String
            get() = label

        override fun enter() {
            dogActor.autoAdvance = allowHead
            setState(IdleCommand())
        }
    }

    /**
     * Lets the head clip on track 2 run out before idling.
     */
    inner class WaitHeadState : ActionTask() {
        override val name: String
            get() = "waitHead"

        override fun tick(delta: Float) {
            // resetHeadTrack is passed to updateTrack as the callback for track 2, and it stops
            // that track at once, with 0.
            updateTrack(2, delta, { resetHeadTrack() })
        }

        private fun resetHeadTrack() {
            trackManager.stop(2, 0f)
        }

        override fun enter() {
            val track = actor.trackEntries[2]
            // If there is no head clip or it has finished, track 2 is stopped with 0.3 and the dog
            // idles at once.
            if (track == null || track.isComplete()) {
                trackManager.stop(2, 0.3f)
                setState(IdleCommand())
            } else {
                // Otherwise the rest of the head clip runs three times as fast.
                actor.trackEntries[2]?.setTimeScale(3f)
            }
        }
    }

    /** The human whose bench the dog sits at, if any (HumanSitDog). */
    open fun getOwner(): HumanType? = null

    /**
     * Copies only the first two components of v into the inherited offset; v itself is not kept.
     */
    protected fun setOffset(v: Vector2) {
        offset.values[0] = v.values[0]
        offset.values[1] = v.values[1]
    }

    // Helpers of the dog's steps: each ends the step when its condition is met.
    protected fun ActionTask.waitFor(dt: Float, done: () -> Boolean) {
        // done is evaluated on each call, and onEnd runs on the first call where it returns true.
        if (done()) onEnd()
    }

    // The dog scripts' own hooks: onInit at init; addListeners, onEnter and enter at start;
    // removeListeners at finish; onTaskFinish when a queued step has ended.
    protected open fun onInit() {}

    /** The script this one runs as its child (runChild, runScript). */
    var childScript: Script? = null
        private set

    /** Runs [s] as this script's child, in the queue's turn. */
    fun runChild(s: Script) {
        // childScript is set before the child starts, so it already refers to s during
        // startBehavior.
        childScript = s
        startBehavior(s)
    }

    protected open fun onEnter() {}

    protected open fun enter() {}

    protected open fun addListeners() {}

    protected open fun removeListeners() {}

    protected open fun onTaskFinish(v: ActionTask) {}

    private var lastState: ActionTask? = null

    /**
     * Base initialisation runs before the subclass hook.
     */
    override fun doInit() {
        super.doInit()
        onInit()
    }

    /**
     * The base start runs first, then the hooks in the order addListeners, onEnter, enter.
     */
    override fun doStart() {
        super.doStart()
        addListeners()
        onEnter()
        enter()
    }

    /**
     * Listeners are removed before the base finish runs, the reverse of doStart.
     */
    override fun doFinish() {
        removeListeners()
        super.doFinish()
    }

    /**
     * Remembers v as the latest task. If the task it replaces has finished, that task is reported
     * to onTaskFinish before the base switch; a task replaced while still running is not reported.
     */
    override fun setState(v: ActionTask) {
        val last = lastState
        lastState = v
        if (last != null && last.isFinished) onTaskFinish(last)
        super.setState(v)
    }
}
