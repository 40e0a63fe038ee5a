// Stand-in for the engine's Spine animation state (rs.lib.mp.spine): tracks take set/add/empty animations; update(dt)
// advances each track's entry, fires its start, complete and end listeners, loops it, and moves a queued entry in
// when its delay has passed (after the current entry's end when the delay is 0 or less). No skeleton files exist:
// every animation counts as present and lasts PLACEHOLDER_DURATION seconds.
package rs.lib.mp.spine

class SpineAnimationState {
    companion object {
        const val PLACEHOLDER_DURATION = 1f
        const val EMPTY = "<empty>"
    }

    private val tracks = ArrayList<SpineTrackEntry?>()
    private val queues = ArrayList<ArrayList<SpineTrackEntry>>()
    var defaultMix = 0f

    /** False: the state always exists here. */
    val isNull = false

    fun hasAnimation(name: String): Boolean = true

    fun getAnimationDuration(name: String): Float = PLACEHOLDER_DURATION

    fun getCurrent(track: Int): SpineTrackEntry? = tracks.getOrNull(track)

    /** The current entry of each track, by index. */
    fun getTracks(): Array<SpineTrackEntry?> = tracks.toTypedArray()

    private fun ensure(track: Int) {
        while (tracks.size <= track) {
            tracks.add(null)
            queues.add(ArrayList())
        }
    }

    private fun entry(track: Int, name: String, loop: Boolean, duration: Float) =
        SpineTrackEntry(track, name, loop, duration).also { it.setMixDuration(defaultMix) }

    private fun replace(track: Int, entry: SpineTrackEntry?) {
        ensure(track)
        val old = tracks[track]
        tracks[track] = entry
        if (old != null && !old.ended) {
            old.ended = true
            if (entry != null) old.fire(this, SpineTrackEntry.INTERRUPT)
            old.fire(this, SpineTrackEntry.END)
        }
    }

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        ensure(track)
        clearQueue(track)
        return entry(track, name, loop, PLACEHOLDER_DURATION).also { replace(track, it) }
    }

    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry =
        enqueue(track, entry(track, name, loop, PLACEHOLDER_DURATION), delay)

    fun setEmptyAnimation(track: Int, mix: Float): SpineTrackEntry {
        ensure(track)
        clearQueue(track)
        return entry(track, EMPTY, false, mix).also {
            it.setMixDuration(mix)
            replace(track, it)
        }
    }

    fun addEmptyAnimation(track: Int, mix: Float, delay: Float): SpineTrackEntry =
        enqueue(track, entry(track, EMPTY, false, mix).also { it.setMixDuration(mix) }, delay)

    fun setEmptyAnimations(mix: Float) {
        for (track in tracks.indices) if (tracks[track] != null) setEmptyAnimation(track, mix)
    }

    fun clearTrack(track: Int) {
        if (track >= tracks.size) return
        clearQueue(track)
        replace(track, null)
    }

    private fun clearQueue(track: Int) {
        for (queued in queues[track]) queued.fire(this, SpineTrackEntry.DISPOSE)
        queues[track].clear()
    }

    private fun enqueue(track: Int, entry: SpineTrackEntry, delay: Float): SpineTrackEntry {
        ensure(track)
        entry.delay = delay
        if (tracks[track] == null) replace(track, entry) else queues[track].add(entry)
        return entry
    }

    /** Advances every track by [dt] seconds of animation time. */
    fun update(dt: Float) {
        for (track in tracks.indices) {
            var current = tracks[track] ?: continue
            if (!current.started) {
                current.started = true
                current.fire(this, SpineTrackEntry.START)
            }
            current.advance(this, dt)
            // An empty animation that has mixed out leaves the track empty.
            if (current.animationName == EMPTY && current.isComplete && queues[track].isEmpty()) {
                replace(track, null)
                continue
            }
            val next = queues[track].firstOrNull() ?: continue
            val due = if (next.delay > 0f) next.delay else maxOf(current.trackDuration + next.delay, 0f)
            if (current.trackTime >= due) {
                queues[track].removeAt(0)
                replace(track, next)
                current = next
                current.started = true
                current.fire(this, SpineTrackEntry.START)
            }
        }
    }
}
