/*
 * Stops the cat at a fixed offset from path node 23, facing direction 1 and visible, then queues
 * the yawn-in-profile animation.
 */
package app.cat.behavior

import actors.Actor
import app.animal.task.AnimationAction

class YawnsInProfileBehavior(actor: Actor) : CatBehavior(actor) {
	init {
		verbose = true
	}

	override fun initAnimations() {
		enqueueCommand(AnimationAction("idle/yawns_in_profile", true))
	}

	override fun onActivate() {
		stopMotion()

		val point = pathGrid.getNode(23).position
		body.worldX = point.values[0] - 100f
		body.worldZ = point.values[1] + 3f * 100f
		body.direction = 1
		direction = body.direction
		body.isVisible = true
	}

}
