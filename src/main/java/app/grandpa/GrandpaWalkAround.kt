/*
 * Walks grandpa around the house. enter() spawns him at node 2 and queues a turn. initAnimations()
 * queues eleven moves through other nodes, the last one back at node 2. prepare() loads the
 * umbrella skeleton.
 */
package app.grandpa

import actors.Actor
import actors.Actor.InertiaMode
import app.landscape.head.HomeHumanScript
import app.animal.task.MoveAction

class GrandpaWalkAround(actor: Actor) : GrandpaBaseScene("grandpa_walk_around_house", actor, 0) {

    init {
        motion.setInertiaMode(InertiaMode.NO_INERTIA)
        verbose = true
    }

    override fun initAnimations() {
        val mt = MoveAction.MoveType.MOVE
        enqueueCommand(MoveAction(9, mt))
        enqueueCommand(MoveAction(45, mt))
        enqueueCommand(MoveAction(12, mt))
        enqueueCommand(MoveAction(14, mt))
        enqueueCommand(MoveAction(15, mt))
        enqueueCommand(MoveAction(10, mt))
        enqueueCommand(MoveAction(11, mt))
        enqueueCommand(MoveAction(13, mt))
        enqueueCommand(MoveAction(20, mt))
        // The route closes at node 2, where enter() spawns him.
        enqueueCommand(MoveAction(3, mt))
        enqueueCommand(MoveAction(2, mt))
    }

    override fun enter() {
        spawnWithOffset(2)
        enqueueCommand(TurnState(1))
    }

    override fun prepare() {
        super.prepare()

        playUmbrella()
    }

}
