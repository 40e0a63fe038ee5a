/*
 * Runs a test scene in verbose mode. It sets flag 1, so grandpa is already visible when it starts,
 * and it forces the pig entrance. enter() spawns him at node 23 and queues moves to nodes 0 and 2.
 * prepare() also loads a hidden firewood skeleton, adding it to the container unless the world has
 * been disposed.
 */
package app.grandpa

import actors.Actor
import app.mood.Mood
import app.animal.task.MoveAction

class GrandpaTestbed(actor: Actor, mood: Mood, variant: Int) : GrandpaBaseScene("grandpa_testbed", actor, 1) {
    private var mode = 1

    init {
        verbose = true
    }

    /**
     * Entrance 2 is the pig entrance in onHomeIn; simple mode still falls back to 0.
     */
    override fun pickEntranceType(): Int {
        return 2
    }

    fun runWalkSequence() {
        spawnWithOffset(23)
        direction = 1
        enqueueCommand(MoveAction(0, MoveAction.MoveType.MOVE))
        enqueueCommand(MoveAction(2, MoveAction.MoveType.MOVE))
    }

    override fun initAnimations() {
    }

    override fun enter() {
        stopMotion()
        runWalkSequence()
    }

    override fun prepare() {
        super.prepare()

        val firewood = Actor(landscapeView)
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setSkeletonFolder("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setDefaultAnimation("animation")
        firewood.setScale(1f)
        firewood.load { _ ->
            if (!worldModel.isDisposed) {
                worldModel.container.addChild(firewood)
            }
        }
    }
}
