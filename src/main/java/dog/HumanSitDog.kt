package dog

import actors.Actor
import app.animal.task.FinishAction
import app.landscape.script.HumanType
import events.HumanAnimNames
import names.NameList
import util.RandomUtil

/**
 * Bench sit beside [human] while that human sits on the bench: the dog sits, fidgets with sit
 * idles and now and then howls; once the human has left it gets up and finishes.
 */
class HumanSitDog(private val human: HumanType, actor: Actor) : DogScript(actor) {
    init {
        // The dog is left visible when this script ends.
        hideOnExit = false
    }

    override fun getOwner(): HumanType = human

    override fun initAnimations() {
        // The human's bench action still on the queue means the human is still sitting. Each pass
        // picks a fresh idle, with a 20% chance of one howl.
        if (actionQueue.contains(HumanAnimNames.nameFor(human))) {
            playAnimation(RandomUtil.randomElement(sitIdleNames))
            if (random.nextFloat() < 0.2f) enqueueCommand(HowlState(1))
        } else {
            // The human has gone: stand up, free the head, then finish, in that order.
            playAnimation("sit/end")
            enqueueCommand(AllowHeadState(true))
            enqueueCommand(FinishAction())
        }
    }

    override fun onStart() {
        playAnimation("sit/start")
        // The head keeps still beside the human.
        enqueueCommand(AllowHeadState(false))
    }

    companion object {
        /**
         * sit/idle_1 to sit/idle_5.
         */
        private val sitIdleNames = NameList.build("sit/idle_", 5, 1)
    }
}
