/*
 * Standing idle that can hand control over to a sit or lie behavior. onActivate records the start
 * pose. For a standing cat, or when randomisePose is false, it sometimes plays a run of head and
 * tail idles and keeps the pose. Otherwise it starts a sit or lie behavior chosen at even weight.
 * initAnimations either restores the start pose and finishes or picks a new pose, each half the
 * time.
 */
package app.cat.behavior

import actors.Actor
import app.animal.task.FinishAction
import kotlin.random.Random
import util.RandomUtil

class WalkIdleBehavior(actor: Actor) : CatBehavior(actor) {
	private lateinit var startPose: CatPose
	/**
	 * When false, onActivate never starts a sit or lie behavior.
	 */
	var randomisePose = true

	override fun initAnimations() {
		if (Random.nextFloat() < 0.5f) returnToStartPose() else chooseRandomPose()
	}

	override fun onActivate() {
		hideOnExit = false
		val pose = worldModel.catActor.pose
		startPose = pose
		// A standing cat, or any cat with randomising off, only sometimes plays idles and keeps its
		// pose; otherwise a sit or lie behavior takes over.
		if (!randomisePose || pose == CatPose.STAND) {
			if (Random.nextFloat() < 0.5f) {
				playIdleSequence()
			}
			return
		}
		chooseRandomPose()
	}

	private fun playIdleSequence() {
		// Each pass picks one of four equally weighted idles; there is a 20% chance of another
		// pass, up to ten in all.
		for (i in 0 until 10) {
			RandomUtil.chooseWeighted(
				0.2f to ::addIdle,
				0.2f to ::addLookFace,
				0.2f to ::addLookAround,
				0.2f to ::addSniff,
			)

			if (Random.nextFloat() < 0.8f) break
		}
	}

	private fun chooseRandomPose() {

		RandomUtil.chooseWeighted(
			0.5f to ::randomiseSit,
			0.5f to ::randomiseLie,
		)
	}

	private fun randomiseSit() {
		startBehavior(SitIdleBehavior(actor))
	}

	private fun randomiseLie() {
		startBehavior(LieIdleBehavior(actor))
	}

	private fun returnToStartPose() {
		enqueueCommand(CatChangePoseScript(startPose))
		enqueueCommand(FinishAction())
	}

	private fun addIdle() {
		val animation = "walk/tracks/tail"

		for (i in 0 until 10) {
			playAnimation(animation)

			// The tail animation repeats with only a 10% chance per play.
			if (Random.nextFloat() < 0.9f) break
		}
	}

	private fun addSniff() {
		val animation = "walk/tracks/sniff"

		for (i in 0 until 10) {
			playAnimation(animation)

			// Sniffing repeats with only a 1% chance per play.
			if (Random.nextFloat() < 0.99f) break
		}
	}

	private fun addLookFace() {
		playAnimation("walk/tracks/look_face")
	}

	private fun addLookAround() {
		playAnimation("walk/tracks/look_around")
	}
}
