package controller

import landscape.SceneView
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The house door: a spine actor at the door depth whose clips open and close the door as grandpa
 * and grandma step out and in. It rests on the looping "idle" clip.
 */
class DoorController(private val doorSpine: SpineObject, view: SceneView) {
    /**
     * Wraps the door spine passed in; the actor and this controller drive the same skeleton.
     */
    val doorActor: SpineActor = SpineActor(view, doorSpine)

    init {
        doorActor.name = "door_spn"
        doorActor.worldX = DOOR_X
        doorActor.worldZ = DOOR_Z
        doorSpine.setAnimation(0, "idle", true)
    }

    fun hasAnimation(name: String): Boolean = doorSpine.state.hasAnimation(name)

    /** Plays [name] once at [timeScale], cutting what the door plays. */
    fun playAnimation(name: String, timeScale: Float): SpineTrackEntry? {
        // A clip the skeleton lacks gives null and leaves the current clip playing.
        if (!hasAnimation(name)) return null
        // Track 0 is the door's only track, so this replaces whatever it was playing.
        val entry = doorSpine.state.setAnimation(0, name, false)
        entry.timeScale = timeScale
        return entry
    }

    /** Sets [name] at once. */
    fun setAnimation(name: String, timeScale: Float, loop: Boolean): SpineTrackEntry? {
        if (!hasAnimation(name)) return null
        val entry = doorSpine.state.setAnimation(0, name, loop)
        entry.timeScale = timeScale
        return entry
    }

    /** Queues [name] after the clip the door plays. */
    fun queueAnimation(name: String, timeScale: Float, loop: Boolean): SpineTrackEntry? {
        if (!hasAnimation(name)) return null
        // A delay of 0 starts the queued clip when the clip before it ends.
        val entry = doorSpine.state.addAnimation(0, name, loop, 0f)
        entry.timeScale = timeScale
        return entry
    }

    /**
     * Plays once, without looping.
     */
    fun setAnimation(name: String, timeScale: Float): SpineTrackEntry? = setAnimation(name, timeScale, false)

    fun dispose() {
        // Only empties track 0 of the door spine.
        doorSpine.state.clearTrack(0)
    }

    companion object {
        const val DOOR_X = 93.75f
        const val DOOR_Z = 1218f
    }
}
