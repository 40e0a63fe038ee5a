/*
 * Runs grandpa's slow stroll along one of two fixed node routes with mini scenes between laps,
 * until he has been out more than 90 seconds and heads home to node 2. doStart picks the route,
 * spawns him or exits home, and starts listening for rain. Each call to initAnimations queues
 * either another lap with mini scenes or the way home. doTick turns fatigue into the play speed of
 * the mini scenes, and rain replaces the rest of the queue with an umbrella walk home.
 */
package app.grandpa

import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.event.ActionQueue
import app.landscape.head.HomeHumanScript
import actors.Actor
import app.mood.Mood
import kotlin.random.Random

class GrandpaWander(actor: Actor, private val mood: Mood, flags: Int = 0) : GrandpaBaseScene("grandpa_wander", actor, flags), ActionQueue.IEventListener<ActionQueue.Action> {
    private lateinit var points: Array<Int>

    /**
     * Separate generator for picking mini scenes, so those picks do not draw from random.
     */
    private val rng = Random(2)
    /**
     * Play speed for mini scenes, refreshed from fatigue on each tick before the base tick runs.
     */
    private var timeScale = 1f

    private val miniScenes = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    init {
        // The stroll's pace, a factor of grandpa's walk (his walk speed itself is in units a
        // second); each scene sets its own speed scale again, so it ends with the stroll.
        this.actor.setSpeedScale(0.65f)
    }

    override fun getAnimationSpeed(trackId: Int, name: String) = when (name) {
        in miniScenes -> timeScale
        else -> super.getAnimationSpeed(trackId, name)
    }

    override fun doDispose() {
        super.doDispose()

        actionQueue.removeListener(this)
    }

    override fun initAnimations() {
        // After 90 seconds out, the next batch is the way home instead of another lap.
        if (elapsedSeconds > 90f) {
            enqueueCommand(RouteToNodeTask(2))
            enqueueCommand(NoOpAction())
            enqueueCommand(HomeInState())
            enqueueCommand(FinishAction())
        } else {
            enqueueCommand(RouteToNodeTask(points))
            if (mood.isHot() && random.nextFloat() > 0.7f) {
                enqueueCommand(AnimationAction(miniScenes[7]))
            }
            // nextInt(2, 5) gives 2 to 4 mini scenes, and rng.nextInt(7) picks only indices 0 to
            // 6, so "mini_scene/sweat" comes only from the two hot-mood checks, each with about a
            // 30% chance.
            repeat(random.nextInt(2, 5)) {
                enqueueCommand(AnimationAction(miniScenes[rng.nextInt(7)]))
            }
            if (mood.isHot() && random.nextFloat() > 0.7f) {
                enqueueCommand(AnimationAction(miniScenes[7]))
            }
        }
    }

    override fun doStart() {
        points = if (random.nextBoolean()) {
            arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            arrayOf(1, 23, 0, 5)
        }

        if (hasFlag(1)) {
            spawnWithOffset(points.random())
        } else {
            exitHome()
            if (mood.isSleepy() && !head().hasAttachedSide) {
                enqueueCommand(StretchAction())
            }
        }
        super.doStart()

        actionQueue.addListener("rain", this)
    }

    override fun doTick(dt: Long) {
        // Fatigue 0 gives 0.7 and fatigue 1 gives 0.5; at fatigue 0.5, mini scenes play at 0.6.
        this.timeScale = 0.7f + (0.5f - 0.7f) * mood.fatigue()

        super.doTick(dt)
    }

    override fun onEvent(event: ActionQueue.Action) {
        when (event.name) {
            "rain" -> {
                // Grandpa is already going in or finishing, so the umbrella walk is not queued
                // again.
                if (stateMachine.currentTaskClass in
                    listOf(HomeHumanScript.HomeInState::class, FinishAction::class)) {
                    return
                }
                stateMachine.clear()
                enqueueCommand(UmbrellaOpenAction())
                enqueueCommand(RouteToNodeTask(2))
                enqueueCommand(UmbrellaCloseAction())
                enqueueCommand(NoOpAction())
                enqueueCommand(HomeInState())
                enqueueCommand(FinishAction())
            }
        }
    }

    override fun prepare() {
        super.prepare()
        playUmbrella()
    }

    override fun getRotationAnimation(walkAnim: String, isTurn: Boolean): String? {
        if (walkAnim in miniScenes && isTurn) {
            return "rotation/0"
        }
        return super.getRotationAnimation(walkAnim, isTurn)
    }
}
