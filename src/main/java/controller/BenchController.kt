package controller

import landscape.SceneView
import rs.lib.mp.gl.actor.BaseActor

/**
 * The yard bench two people share: grandpa takes the left seat, grandma the right one, anyone
 * else sits in the middle.
 */
class BenchController(private val view: SceneView) {
    /** The x offset from the bench spot to the seat of [actor]. */
    fun getSeatOffset(actor: BaseActor): Float = when (actor.name) {
        "grandpa" -> -SEAT_OFFSET
        "grandma" -> SEAT_OFFSET
        else -> 0f
    }

    companion object {
        /**
         * Grandpa and grandma sit 35 units either side of the spot, 70 apart.
         */
        const val SEAT_OFFSET = 35f
    }
}
