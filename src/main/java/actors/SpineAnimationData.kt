package actors

/**
 * A request to play one animation on a spine track: the clip, whether it loops, whether it waits
 * behind the track's current entry (queue), reverse play, the delay before a queued clip starts,
 * the mix (NaN: taken from the script's transition table), the time scale (NaN: the script's
 * animation speed) and whether a running entry of the same clip is restarted (force).
 */
data class SpineAnimationData(
    val name: String,
    val loop: Boolean = false,
    val queue: Boolean = false,
    val reverse: Boolean = false,
    val delay: Float = 0f,
    val mixDuration: Float = Float.NaN,
    val speed: Float = Float.NaN,
    val force: Boolean = false,
    /** The previous clip keeps its pose under the new one while they mix. */
    val holdPrevious: Boolean = false,
    /** The owner leaves its other tracks as they are for this clip. */
    val skipTracks: Boolean = false,
) {
    /**
     * A delay of 1.0E-6 or less counts as no delay, so a tiny float remainder does not delay the
     * clip.
     */
    val isDelayed: Boolean
        get() = delay > 1.0E-6f

    /** The request with another clip; [add] queues it, [timeScale] sets its speed. */
    fun copy(name: String = this.name, add: Boolean = queue, timeScale: Float = speed, holdPrevious: Boolean = this.holdPrevious) =
        copy(name = name, queue = add, speed = timeScale, holdPrevious = holdPrevious, skipTracks = skipTracks)
}
