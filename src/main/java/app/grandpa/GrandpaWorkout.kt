/*
 * Builds and runs a grandpa exercise scene. doStart picks a destination node and x offset from the
 * season, the variant and random draws, and sets the idle animation from the mood. It then either
 * spawns at that node or leaves home and walks there, and queues one routine (press, workout or
 * lotus, or slopes in autumn) through enqueueCommand. Afterwards it routes to node 2, goes home
 * and finishes. The inner tasks WheelTrack and the two moonwalk tasks drive Spine track 0
 * directly. The moonwalk pair share moonwalkStart and trackMoonwalk, so MoonwalkRight must start
 * before MoonwalkLeft, and setSeason must be called before doStart for autumn to apply.
 */
package app.grandpa

import actors.Actor
import app.animal.task.ActionTask
import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.landscape.head.HomeHumanScript
import geom.Vector2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import app.mood.Mood
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script
import util.Clock
import util.MathUtils

class GrandpaWorkout(
    actor: Actor,
    private val variant: Int,
    private val mood: Mood,
    flags: Int = 0
) : GrandpaBaseScene("grandpa_workout", actor, flags) {
    /**
     * Only the value "autumn" changes behavior; any other value, including null, takes the normal
     * path.
     */
    private var season: String? = null
    /**
     * World position captured by MoonwalkRight.start; both moonwalk tasks interpolate from it, so
     * MoonwalkLeft depends on MoonwalkRight having run first.
     */
    private var moonwalkStart = Vector2()
    /**
     * Looked up everywhere by index, so reordering or inserting entries changes which animation
     * each sequence, speed rule and head lock refers to.
     */
    private val animations: Array<String> = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation"
    )
    /**
     * Assigned in each moonwalk start(); reading it in update() before any start() throws because
     * it is lateinit.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    init {
        // Routes every speed query through resolveSpeed so the wheel animations can run at their
        // own rates.
        this.actor.setSpeedProvider { name, progress -> resolveSpeed(name, progress) }
    }

    // Speed for the wheel animations, NaN for all others.
    private fun resolveSpeed(animName: String, progress: Float): Float {
        return if (animName == animations[0]) {
            actor.animationSpeed() * 2f
        } else if (animName == animations[1]) {
            actor.animationSpeed() * 0.5f
        } else if (animName == animations[2]) {
            // Example: at progress 0.5 the finish runs at twice the actor speed; from 0.6 onward
            // the returned speed is 0.
            if (progress < 0.6f) actor.animationSpeed() * 2f else 0f
        } else {
            Float.NaN
        }
    }

    private fun addSlopes() {
        // A count of 0 makes WheelTrack play only the wheel start and finish, with no idle loops,
        // before the slopes.
        enqueueCommand(WheelTrack(0))
        enqueueCommand(AnimationAction(animations[12]))
    }

    /**
     * Shuffling 0..6 runs each of the seven blocks exactly once, in random order, and ends with
     * the breathing animation.
     */
    private fun addWorkoutSequence() {
        val random = Random(Clock.now())
        for (i in (0..6).shuffled().withIndex()) {
            when (i.value) {
                0 -> {
                    enqueueCommand(TurnState(direction = MathUtils.randomDirection()))
                    enqueueCommand(AnimationAction(animations[15]))
                    // nextInt(3, 7) excludes 7, giving 3 to 6 press repetitions.
                    val repeatCount = random.nextInt(3, 7)
                    for (j in 0 until repeatCount) {
                        enqueueCommand(AnimationAction("fitness/press_anmation", true))
                    }
                    enqueueCommand(AnimationAction(animations[10], true))
                }

                1 -> {
                    enqueueCommand(TurnState(direction = MathUtils.randomDirection()))
                    enqueueCommand(AnimationAction(animations[16]))
                    // Gives 2 to 5 plank idle repetitions.
                    val repeatCount = random.nextInt(2, 6)
                    for (j in 0 until repeatCount) {
                        enqueueCommand(AnimationAction("fitness/workout_plank_idle", true))
                    }
                    enqueueCommand(AnimationAction(animations[11], true))
                }

                2 -> {
                    enqueueCommand(TurnState(direction = MathUtils.randomDirection()))
                    enqueueCommand(AnimationAction(animations[12]))
                }

                3 -> {
                    // One or two wheel loops, used for both directions.
                    val wheelCount = random.nextInt(1, 3)
                    // Inertia is switched on before the two wheel passes and back to no inertia
                    // only after both, so the callbacks must bracket the WheelTrack commands.
                    enqueueCallback { applyInertia(script = it) }
                    enqueueCommand(TurnState(direction = 2))
                    enqueueCommand(WheelTrack(wheelCount))
                    enqueueCommand(TurnState(direction = 1))
                    enqueueCommand(WheelTrack(wheelCount))
                    enqueueCallback { applyNoInertia(script = it) }
                }

                4 -> {
                    enqueueCommand(TurnState(direction = MathUtils.randomDirection()))
                    enqueueCommand(AnimationAction(animations[13]))
                }

                5 -> {
                    // The moonwalk starts facing direction 1; MoonwalkRight leaves the actor at
                    // direction 2 and MoonwalkLeft returns it to 1.
                    enqueueCommand(TurnState(direction = 1))
                    enqueueCommand(MoonwalkRight())
                    enqueueCommand(MoonwalkLeft())
                }

                6 -> {
                    enqueueCommand(TurnState(direction = MathUtils.randomDirection()))
                    enqueueCommand(AnimationAction(animations[5]))
                }
            }
            // The first block never gets a sweat; each later block gets one when nextFloat exceeds
            // 0.4, about 60% of the time.
            if (i.index >= 1 && random.nextFloat() > 0.4f) {
                enqueueCommand(AnimationAction(animations[4]))
            }
        }
        enqueueCommand(AnimationAction(animations[17], true))
    }

    private fun applyInertia(script: Any?) {
        swipeTracker.setInertiaMode(Actor.InertiaMode.INERTIA)
    }

    private fun applyNoInertia(script: Any?) {
        swipeTracker.setInertiaMode(Actor.InertiaMode.NO_INERTIA)
    }

    /**
     * Same shape as addWorkoutSequence, but the four blocks each play one of the workout
     * animations, and it draws from the random member used by doStart rather than a locally seeded
     * one.
     */
    private fun addPressSequence() {
        for ((index, value) in (0..3).shuffled().withIndex()) {
            when (value) {
                0 -> {
                    enqueueCommand(TurnState(direction = MathUtils.randomDirection()))
                    enqueueCommand(AnimationAction(animations[6]))
                }

                1 -> {
                    enqueueCommand(TurnState(direction = MathUtils.randomDirection()))
                    enqueueCommand(AnimationAction(animations[7]))
                }

                2 -> {
                    enqueueCommand(TurnState(direction = MathUtils.randomDirection()))
                    enqueueCommand(AnimationAction(animations[8]))
                }

                3 -> {
                    enqueueCommand(TurnState(direction = MathUtils.randomDirection()))
                    enqueueCommand(AnimationAction(animations[9]))
                }
            }
            if (index >= 1 && random.nextFloat() > 0.4f) {
                enqueueCommand(AnimationAction(animations[4]))
            }
        }
        enqueueCommand(AnimationAction(animations[17], true))
    }

    private fun addLotosSequence() {
        val random = Random(Clock.now())
        // take(2) of a shuffled two-element range keeps both blocks, so only their order is
        // random.
        for (i in (0..1).shuffled().take(2)) {
            when (i) {
                0 -> {
                    enqueueCommand(AnimationAction(animations[18]))
                    // Gives 4 or 5 idle repetitions.
                    val repeatCount = random.nextInt(4, 6)
                    for (j in 0 until repeatCount) {
                        enqueueCommand(AnimationAction(animations[19], true))
                    }
                    enqueueCommand(AnimationAction(animations[20], true))
                }

                1 -> {
                    enqueueCommand(AnimationAction(animations[21]))
                    val repeatCount = random.nextInt(4, 6)
                    for (j in 0 until repeatCount) {
                        enqueueCommand(AnimationAction(animations[22], true))
                    }
                    // 8 of the 10 possible values select the levitation idle, so it appears 80% of
                    // the time.
                    if (random.nextInt(10) < 8) {
                        enqueueCommand(AnimationAction(animations[23], true))
                    } else {
                        enqueueCommand(AnimationAction(animations[22], true))
                    }
                    // The face finish closes only the face block; the position block closes with
                    // its own finish.
                    enqueueCommand(AnimationAction(animations[3], true))
                }
            }
        }
    }

    override fun canMoveHead(baseAnim: String): Boolean {
        // The head is held still during every lotus animation (indices 3 and 18 to 23); other
        // animations defer to the base rule.
        if (listOf(
                animations[3],
                animations[18],
                animations[19],
                animations[20],
                animations[21],
                animations[22],
                animations[23]
            ).contains(baseAnim)
        ) {
            return false
        }
        return super.canMoveHead(baseAnim)
    }

    fun reset() {
    }

    protected override fun doStart() {
        var nodeOffset: Vector2 = Vector2(0f)
        val pathEnd: Int
        val yogaVariant = variant == 2
        // Yoga only redirects the destination to node 8; variant 2 still runs the lotus routine
        // when the coin flip fails and the else branch is taken.
        val useYoga = yogaVariant && random.nextInt(2) == 0
        if (season == "autumn") {
            pathEnd = 0
            val node0Pos = pathGrid.getNode(0).position()
            val node2Pos = pathGrid.getNode(2).position()
            nodeOffset = node0Pos.plus(node2Pos)
            nodeOffset = nodeOffset.times(0.25f)
            // Only nodeOffset.x() is read later, so zeroing x here makes the autumn spawn and
            // route use an x offset of 0.
            nodeOffset.coords()[0] = 0f
        } else if (useYoga) {
            pathEnd = 8
        } else {
            if (random.nextInt(2) == 0) {
                pathEnd = 9
            } else {
                pathEnd = 0
                // amount lies in [0.2, 0.5); example: node 0 at x 100 and node 2 at x 300 sum to
                // 400, and amount 0.3 gives an offset of 120.
                val amount = 0.2f + random.nextFloat() * 0.3f
                val node0Pos = pathGrid.getNode(0).position()
                val node2Pos = pathGrid.getNode(2).position()
                nodeOffset = node0Pos.plus(node2Pos)
                nodeOffset = nodeOffset.times(amount)
            }
        }

        // Autumn overrides the mood; otherwise the headwear style chooses the idle, with NAKED
        // picking at random from nakedAnimations.
        val idleAnim = if (season == "autumn") "naked_flowers" else when (mood.headwear()) {
            Mood.Style.NAKED -> GrandpaBaseScene.nakedAnimations().random(Random)

            Mood.Style.HEADBAND -> "sport"
            Mood.Style.WINTER_HAT -> "sport2"
        }
        host.idleAnimation = idleAnim
        // With flag 1 the actor appears at the destination directly, skipping the exit, the
        // stretch and the walk.
        val spawnInPlace = hasFlag(1)
        if (spawnInPlace) {
            spawnWithOffset(pathEnd, nodeOffset.x())
        } else {
            exitHome()
            // The stretch is queued only when the mood asks for it and the head has no attached
            // side.
            if (mood.needsStretch() && !head().hasAttachedSide) {
                enqueueCommand(StretchAction())
            }
            enqueueCommand(RouteToNodeTask(pathEnd, Vector2(nodeOffset.x(), 0f)))
        }
        if (season == "autumn") {
            // In autumn the slopes take the place of the sequence.
            addSlopes()
        } else when (variant) {
            // A variant other than 0, 1 or 2 queues no routine, and the actor goes straight to
            // node 2.
            0 -> addPressSequence()
            1 -> addWorkoutSequence()
            2 -> addLotosSequence()
        }
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeInState())
        enqueueCommand(FinishAction())
    }

    /**
     * Read only by doStart, so it must be set before the scene starts.
     */
    fun setSeason(newSeason: String?) {
        season = newSeason
    }

    protected override fun getRotationAnimation(walkAnim: String, mirrored: Boolean): String? {
        // Any of this scene's own animations passed as the walk animation turns with the neutral
        // rotation/0.
        if (animations.contains(walkAnim)) {
            return "rotation/0"
        }
        return super.getRotationAnimation(walkAnim, mirrored)
    }

    /**
     * Plays the wheel on track 0: the start, then |count| idle loops, then the finish, each queued
     * behind the previous one.
     */
    inner class WheelTrack(count: Int) : ActionTask() {
        private val wheelCount = count
        private val label = "wheel($count)"

        override fun identifier(): String {
            return label
        }

        /**
         * Advances track 0 by delta while the wheel plays.
         */
        override fun update(delta: Float) {
            updateTrack(0, delta)
        }

        override fun start() {
            swipeTracker.setInertiaMode(Actor.InertiaMode.INERTIA)
            val velocity = swipeTracker.getVelocity().values()
            val zero = Vector2(0f)
            // Clears velocity components 0 and 2 from the swipe tracker so leftover swipe motion
            // does not carry into the wheel.
            velocity[0] = zero.coords()[0]
            velocity[2] = zero.coords()[1]
            trackManager.play(0, animations[1], false)
            val loops = abs(wheelCount)
            // Example: a count of 2 queues start, idle, idle, finish; 0 or a negative count is
            // handled by abs and an empty range.
            for (i in 1..loops) {
                trackManager.play(0, animations[0], false, true)
            }
            trackManager.play(0, animations[2], false, true)
        }
    }

    /**
     * Plays the moon walk while sliding the actor 70 units to the right of where it stood, then
     * turns.
     */
    inner class MoonwalkRight : ActionTask() {
        private val animationName = "moonwalkR"

        override fun identifier(): String {
            return animationName
        }

        // Slides between the start and the shifted position by track progress.
        override fun update(delta: Float) {
            val start = moonwalkStart
            val end = start.plus(Vector2(70f, 0f))
            val entry = trackMoonwalk
            val time = entry.trackTime
            // fraction = trackTime / (trackTime + remaining), clamped to [0, 1]; example: 0.5 s
            // played with 1.5 s left gives 0.25, so x = start + 17.5.
            val fraction = min(max(time / (entry.trackRemainingTime + time), 0f), 1f)
            spineActor.setWorldX(start.coords()[0] + fraction * (end.coords()[0] - start.coords()[0]))
        }

        override fun start() {
            moonwalkStart = worldPosition
            // checkNotNull throws if the track manager does not return an entry, because update()
            // needs it for progress.
            val moonwalk = checkNotNull(trackManager.play(0, animations[14], false))
            trackMoonwalk = moonwalk
            // The rotation is queued behind the moon walk; its completion sets direction 2 and
            // ends this task.
            trackManager.play(0, "rotation/0", false, true)?.runOnComplete {
                direction = 2
                finish()
            }
            val velocity = swipeTracker.getVelocity().values()
            val zero = Vector2(0f)
            velocity[0] = zero.coords()[0]
            velocity[2] = zero.coords()[1]
        }
    }

    /**
     * Mirror of MoonwalkRight: slides from start + 70 back to the saved start, so it must run
     * after MoonwalkRight.
     */
    inner class MoonwalkLeft : ActionTask() {
        private val animationName = "moonwalkL"

        override fun identifier(): String {
            return animationName
        }

        // Slides back from the shifted position to the start by track progress.
        override fun update(delta: Float) {
            val start = moonwalkStart.plus(Vector2(70f, 0f))
            val end = moonwalkStart
            val entry = trackMoonwalk
            val time = entry.trackTime
            val fraction = min(max(time / (entry.trackRemainingTime + time), 0f), 1f)
            spineActor.setWorldX(start.coords()[0] + fraction * (end.coords()[0] - start.coords()[0]))
        }

        override fun start() {
            // Queued behind anything on track 0, and trackMoonwalk is replaced so update()
            // measures this play's progress.
            val moonwalk = checkNotNull(trackManager.play(0, animations[14], false, true))
            trackMoonwalk = moonwalk
            trackManager.play(0, "rotation/0", false, true)?.runOnComplete {
                // Restores direction 1 and ends the task once the rotation finishes.
                direction = 1
                finish()
            }
        }
    }
}
