/*
 * Queues a short random lying sequence and then finishes. Each pass picks a rest pose, weighted
 * 0.5, or a back pose, weighted 0.2. With a 0.8 chance of stopping after each pass, a second pass
 * happens 20% of the time and a third 4% of the time.
 */
package app.cat.behavior

import actors.Actor
import animation.AnimationNameSeries
import app.animal.task.FinishAction
import kotlin.random.Random
import util.RandomUtil

class LieIdleBehavior(actor: Actor) : CatBehavior(actor) {
	override fun initAnimations() {
		for (i in 0 until 10) {
			RandomUtil.chooseWeighted(
				0.5f to ::addRest,
				0.2f to ::addBack,
			)

			if (Random.nextFloat() < 0.8f) break
		}
		enqueueCommand(FinishAction())
	}

	override fun onActivate() {
		hideOnExit = false
	}

	private fun playScratchAsk() {
		playAnimation("lie/back/asking_scratch")
	}

	private fun playRestIdle() {
		for (i in 0 until 10) {
			val animation = RandomUtil.randomOf(idleAnimations)

			playAnimation(animation)

			if (Random.nextFloat() < 0.8f) break
		}
	}

	private fun addBack() {
		enqueueCommand(CatChangePoseScript(CatPose.LIE_BACK))

		for (i in 0 until 10) {
			playScratchAsk()
			// Each scratch request repeats with roughly even odds, up to ten times.
			if (Random.nextFloat() > 0.5f) break
		}
	}

	private fun addRest() {
		enqueueCommand(CatChangePoseScript(CatPose.LIE_REST))
		playRestIdle()
	}

	companion object {
		private val idleAnimations = AnimationNameSeries.generate("lie/rest/idle_", 4, 1)
	}
}
