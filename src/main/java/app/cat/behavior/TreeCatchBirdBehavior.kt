/*
 * Places the cat at a fixed offset from path node 8, facing direction 2, and plays the tree
 * bird-catching animation with the cat visible.
 */
package app.cat.behavior

import actors.Actor
import actors.SpineAnimationData

class TreeCatchBirdBehavior(actor: Actor) : CatBehavior(actor) {

	init {
		verbose = true
	}

	override fun initAnimations() {
	}

	override fun onActivate() {

		stopMotion()

		val point = pathGrid.getNode(8).position
		body.worldX = point.values[0] - 120f
		body.worldZ = point.values[1]
		body.direction = 2
		direction = 2
		body.isVisible = true

		val animation = "scene/tree/up_catch_bird"
		val track = checkNotNull(trackManager.playEntry(0, SpineAnimationData(animation, false, false)))
		// Starts the track at time 4 (120 / 30) instead of at its beginning.
		track.trackTime = 120 / 30f
	}

}
