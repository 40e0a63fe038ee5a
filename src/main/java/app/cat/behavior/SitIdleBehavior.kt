/*
 * Queues the whole sitting sequence on activation: up to ten passes of idle or licking animations,
 * then a return to the pose the cat had before. The start pose is recorded in onActivate, and
 * onDeactivate puts it back even if the sequence is cut short.
 */
package app.cat.behavior

import actors.Actor
import animation.AnimationNameSeries
import app.animal.task.FinishAction
import kotlin.random.Random
import util.RandomUtil

/**
 * Sitting pose behavior.
 */
class SitIdleBehavior(actor: Actor) : CatBehavior(actor) {
	/**
	 * Set in onActivate; onDeactivate reads it, so reaching onDeactivate without activation would
	 * throw.
	 */
	private lateinit var startPose: CatPose

	override fun initAnimations() {
	}

	override fun onActivate() {
		hideOnExit = false
		startPose = worldModel.catActor.pose

		for (i in 0 until 10) {
			// Re-entering SIT on every pass recovers from the lick-back fall, which leaves the cat
			// standing.
			enqueueCommand(CatChangePoseScript(CatPose.SIT))
			RandomUtil.chooseWeighted(
				0.5f to ::addSitIdle,
				0.1f to ::addSitLickFront,
				0.1f to ::addSitLickBack,
			)

			if (Random.nextFloat() < 0.80f) break
		}

		enqueueCommand(CatChangePoseScript(startPose))
		enqueueCommand(FinishAction())
	}

	override fun onDeactivate() {
		worldModel.catActor.pose = startPose
	}

	private fun addSitIdle() {
		for (i in 0 until 10) {
			val animation = RandomUtil.randomOf(sitIdleAnimations)
			playAnimation(animation)

			// Random pause of up to 5000 between idle animations; each idle repeats with a 50%
			// chance.
			val delay = 5000 * Random.nextFloat()
			enqueueWait(delay.toLong())

			if (Random.nextFloat() < .5f) break
		}
	}

	private fun addSitLickFront() {
		playAnimation("sit/lick_front_start")

		for (i in 0 until 10) {
			playAnimation("sit/lick_front_loop")
			if (Random.nextFloat() < 0.80f) break
		}

		playAnimation("sit/lick_front_end")
	}

	private fun addSitLickBack() {
		playAnimation("sit/lick_back_start")

		for (i in 0 until 10) {
			playAnimation("sit/lick_back_loop")
			if (Random.nextFloat() < 0.80f) break
		}

		if (Random.nextFloat() < .5f) {
			playAnimation("sit/lick_back_fall")
			// Queued after the fall animation, so the recorded pose changes only when the fall has
			// played.
			enqueueCallback {
				worldModel.catActor.pose = CatPose.STAND
			}
		} else {
			playAnimation("sit/lick_back_end")
		}
	}

	companion object {
		private val sitIdleAnimations = AnimationNameSeries.generate("sit/idle_", 5, 1)

		private const val sitTracksRoot = "sit/tracks"
		private val sitHeadTrack = "$sitTracksRoot/head"
		private val sitTailTrack = "$sitTracksRoot/tail"
	}
}
