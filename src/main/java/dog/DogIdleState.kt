package dog

import app.animal.task.GoTask
import app.animal.task.VisitTarget
import util.MathUtils
import app.event.ActionQueue
import random.pickItem
import level.Level
import rs.core.log
import actors.Actor
import kotlin.math.abs

/**
 * Dog script: starts fetching when asked to, otherwise settles the dog idle.
 */
class DogIdleState(actor: Actor) : DogScript(actor), ActionQueue.EventListener {


    override fun onDeactivate() {
        actionQueue.removeListener("beware_road", this)
        actionQueue.removeListener("dog_fetch_start", this)
    }

    override fun onEnter() {
        // This script requires the dog's fixed scale; any other scale fails the check.
        check(abs(actor.scale - DogActor.SCALE) < 1e-6f)

        // Registered on entry and removed again on exit, in onDeactivate.
        actionQueue.addListener("beware_road", this)
        // A fetch may also start once the dog is already idle.
        actionQueue.addListener("dog_fetch_start", this)

        if (actionQueue.contains("dog_fetch")) {
            level = Level.Type.ROAD
            actor.worldZ = currentLevelData.worldZ
            // Places the dog half its width inside edge 1 on the side given by direction, then
            // faces direction 2 for the fetch.
            actor.screenX = worldModel.edgeScreenX(1) - MathUtils.directionSign(direction) * actor.screenWidth / 2
            setDirection(2)
            val dogFetchAction = actionQueue.getAction("dog_fetch") ?: error("Required value was null.")
            runChild(DogFetchBehavior(dogActor, dogFetchAction.value.toUInt()))
        } else {
            enterIdleState()
        }
    }

    private fun enterIdleState() {
        stopMotion()
        level = (
            if (!actionQueue.contains("music_play") &&
                !actionQueue.contains("grandpa_bench") &&
                !actionQueue.contains("grandma_bench")
            )
                pickItem(pathfinder.levels).type
            else Level.Type.BENCH
        )

        setDirection(if (random.nextBoolean()) 1 else 2)
        enterScene()
    }

    override fun initAnimations() {
        // go to a random turn target first
        val turn = pickRandomTurnTarget()
        if (turn != null) {
            enqueueCommand(GoTask(turn.getTargetPoint(this)))
            turnToDirection(pickItem(turn.segments).kind)
            return
        }

        // transitions precedence
        val transition = activeTransition
        if (transition != null && transition.isActive()) {
            enqueueCommand(VisitTarget(transition))
            return
        }

        // choose behavior
        chooseNextAction()
    }

    override fun onEvent(event: ActionQueue.Action) {
        if (verbose || dogActor.isDebug()) log("===" + actor.name + ".onEvent(" + event.name + ")")
        when (event.name) {
            "beware_road" -> {
                checkArrival()
            }
            "dog_fetch_start" -> {
                // Starts a fetch without an action value, unlike the fetch started in onEnter.
                runChild(DogFetchBehavior(dogActor))
            }
        }
    }
}
