/*
 * Walks an animal to a navigation target and, once there, picks a segment that accepts its current
 * direction. It then runs the target's behavior command and turns to that segment's kind. start
 * queues a walk-mode switch, a GoTask and a callback on the animal, then finishes. The callback
 * later triggers the segment choice.
 */
package app.animal.task

import app.landscape.script.BaseScript
import app.landscape.script.NavTarget
import app.village.animal.AnimalLevelBehavior
import app.village.animal.AnimalScript
import util.MathUtils
import util.pickRandom
import geom.Vector2
import scripting.Script
import actors.Actor

class VisitTarget(private val target: NavTarget) : ActionTask() {
    private var moveDone = false

    /**
     * A null kind does nothing. A kind that MathUtils.isValid accepts turns the animal at once.
     * Any other kind that differs from the current direction is queued as the target's turn
     * action.
     */
    private fun applyIndex(index: Int?) {
        if (index == null) return
        val animalScript = script as AnimalScript
        if (MathUtils.isValid(index)) {
            animalScript.turnToDirection(index)
        } else if (index != animalScript.direction) {
            animalScript.enqueueCommand((target as AnimalLevelBehavior).createTurnAction(index))
        }
    }

    private fun moveToTarget(animalScript: AnimalScript) {
        animalScript.swipeTracker.setInertiaMode(Actor.InertiaMode.NO_INERTIA)
        val position = target.resolvePosition(animalScript)
        val index = position.second
        // resolvePosition supplies the x coordinate and the facing kind; y comes from the path
        // grid.
        val x = position.first
        val y = target.computeY(animalScript.pathGrid)
        animalScript.enqueueCommand(SetModeTask("walk"))
        val task = GoTask(Vector2(x, y))
        // Paused targets end with a stop clip and reversed targets with an exact stop.
        task.setStop(target.isPaused)
        task.setExact(target.isReversed)
        if (index != animalScript.direction) {
            task.setFacing(index)
        }
        animalScript.enqueueCommand(task)
        animalScript.enqueueCallback { s -> onScriptDone(s) }
    }

    private fun onScriptDone(script: Any?) {
        chooseTarget()
    }

    private fun chooseTarget() {
        val script = script as AnimalScript
        val baseOwner = target as? BaseScript ?: return
        val situations = baseOwner.segments
        val list = ArrayList<NavTarget.Segment>()
        for (situation in situations) {
            if (situation.accepts(script.direction)) {
                list.add(situation)
            }
        }
        val situation = pickRandom(list.toTypedArray())
        // If no segment is picked, index stays null and applyIndex later does nothing.
        val index = situation?.kind
        if (!baseOwner.isActive()) {
            applyIndex(index)
            return
        }
        // An active target must belong to the animal's current level state; otherwise this throws.
        if (target.state != script.currentLevelData.state) {
            throw IllegalStateException("Check failed.")
        }
        // The turn is applied whether or not the behavior completed.
        script.startBehavior(baseOwner.buildCommand()) { completed ->
            applyIndex(index)
        }
    }

    override fun describe(): String {
        return "Visit target $target"
    }

    override fun start() {
        if (moveDone) {
            script.spineActor.setWorldPositionXZ(target.getTargetPoint(script))
            chooseTarget()
            finish()
            return
        }
        moveToTarget(script as AnimalScript)
        finish()
    }
}
