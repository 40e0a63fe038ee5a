package village.tractor

import app.landscape.script.ActorScript

/**
 * One drive of the tractor along the road: it appears [MARGIN] beyond one road end, drives at
 * [SPEED] to [MARGIN] beyond the other end and finishes (which hides it and posts "disappear").
 */
class TractorDrive(tractor: VillageTractor, private val side: Int) : ActorScript("tractor_drive", tractor, 0u) {
    private var endX = 0f
    private var step = 0f

    override fun perform() {}

    override fun doStart() {
        super.doStart()
        val from = if (side == 1) ROAD_LEFT else ROAD_RIGHT
        val to = if (side == 1) ROAD_RIGHT else ROAD_LEFT
        // Side 1 drives from the left node toward the right; side 2 the other way.
        val sign = if (side == 1) 1f else -1f
        // The offset is -300 for side 1 and +300 for side 2: behind the start end.
        spawnWithOffset(from, -sign * MARGIN)
        // The goal is 300 beyond the far node, on the side the drive heads.
        endX = pathGrid.getNode(to).position().coords()[0] + sign * MARGIN
        step = sign * SPEED
        direction = if (side == 1) 2 else 1
        actor.isVisible = true
        spineActor.spineObject.setAnimation(0, "default", true)
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        // deltaMs is in milliseconds: 120 * 50 / 1000 moves 6 units in a 50 ms tick.
        actor.worldX += step * deltaMs / 1000f
        // Compared by the sign of step, so a tick that overshoots the goal still finishes.
        if ((step > 0f && actor.worldX >= endX) || (step < 0f && actor.worldX <= endX)) finish()
    }

    companion object {
        /** The road's end nodes: the first and the last of the world's road nodes. */
        const val ROAD_LEFT = 24
        const val ROAD_RIGHT = 22
        const val MARGIN = 300f
        const val SPEED = 120f
    }
}
