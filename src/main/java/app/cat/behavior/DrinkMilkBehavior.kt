/*
 * Runs the cat's milk-drinking scene against the world's shared drink controller. onActivate
 * claims the controller and plays the start animation. initAnimations then either finishes at
 * once, or plays the end animation when the milk is gone, or queues one random loop track. A
 * consuming DrinkLoopTrack lowers the controller's level on each update. onDeactivate releases the
 * controller, sets the exit depth and records the cat's last milk time.
 */
package app.cat.behavior

import actors.Actor
import animation.AnimationNameSeries
import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.landscape.script.DrinkController
import util.Settings
import kotlin.random.Random
import util.Clock

/**
 * Cat drinking milk.
 */
class DrinkMilkBehavior(actor: Actor) : CatBehavior(actor) {

	private val drinkController get() = worldModel.drinkController

	init {
		hideOnExit = false
	}

	override fun initAnimations() {
		if (!drinkController.isReady) {
			enqueueCommand(FinishAction())
			return
		}

		// A debug reset empties the milk, which forces the end-animation branch below.
		if (Settings.debugReset) drinkController.level = 0f

		if (drinkController.level <= 0f) {
			playAnimation("scene/drink_milk/end")

			enqueueCommand(FinishAction())
		} else {
			val i = Random.nextInt(drinkLoopAnimations.size)
			val animation = drinkLoopAnimations[i]

			// A loop at index 1 plays without draining milk; every other index consumes it.
			enqueueCommand(DrinkLoopTrack(animation, i != 1))
		}
	}

	override fun onActivate() {
		// Only one drinker may hold the controller; check throws IllegalStateException if it is
		// already occupied.
		check(!drinkController.occupied)
		drinkController.occupied = true

		body.worldZ = pathGrid.getNode(2).position.values[1] + DrinkController.DRINK_OFFSET.values[1] - 1f
		// set no interpolation for set up time
		spine.state.setEmptyAnimations(0f)

		if (!drinkController.isReady) {
			playAnimation("scene/drink_milk/start")

			playAnimation("scene/drink_milk/end")

			val animation = when {
				Random.nextFloat() < 0.5f -> "walk/tracks/look_face"
				else -> "walk/tracks/look_around"
			}
			playAnimation(animation)
		} else {
			playAnimation("scene/drink_milk/start")
		}
	}

	override fun onDeactivate() {
		// The exit depth is one unit below the drinking spot's line when facing direction 1,
		// otherwise one unit above.
		body.worldZ = pathGrid.getNode(2).position.values[1] + DrinkController.DRINK_OFFSET.values[1] + when (direction) {
			1 -> -1.0f
			else -> 1.0f
		}
		drinkController.occupied = false
		worldModel.catActor.lastMilkTime = Clock.now()
	}

	/**
	 * Divides each loop's consumption, so one full pass of a track removes 1/maxLoops of a level
	 * unit.
	 */
	private val maxLoops = 10

	inner class DrinkLoopTrack(animation: String, private val consumesMilk: Boolean) : AnimationAction(animation) {
		override fun update(dt: Float) {
			super.update(dt)

			if (consumesMilk) {
				val entry = checkNotNull(owner.actor.trackEntries[0])
				// If duration equals the track's length, progress equals dt; with dt 0.5 the level
				// drops by 0.5 / 10 = 0.05.
				val progress = duration * dt / entry.trackDuration
				drinkController.level -= progress / maxLoops
			}
		}
	}

	companion object {
		private val drinkLoopAnimations = AnimationNameSeries.generate("scene/drink_milk/loop", 3, 1)
	}
}
