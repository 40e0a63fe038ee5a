package app.landscape.script

import actors.Actor
import actors.SpineAnimationData
import rs.core.p
import rs.core.severe
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.Settings

open class SpineAnimator(
    private val script: ActorScript,
)
{
    private val spineObject: SpineObject
        get() = script.spine

    private val spineInfo: Actor
        get() = script.getActor()

    fun stopAll() {
        this.spineInfo.stopAllTracks()
    }

    fun hasTrack(trackIndex: Int): Boolean {
        // A track counts as playing only if it has both an entry and a non-empty name, because
        // stop clears the name but leaves the entry in place.
        return this.spineInfo.trackEntries[trackIndex] != null && this.spineInfo.trackAnimationNames[trackIndex].isNotEmpty()
    }

    fun play(trackIndex: Int, name: String, loop: Boolean = true, queue: Boolean = false): SpineTrackEntry? {
        return playEntry(trackIndex, SpineAnimationData(name, loop, queue))
    }

    /** Plays [data]; the clip must exist. */
    fun play(trackIndex: Int, data: SpineAnimationData): SpineTrackEntry = checkNotNull(playEntry(trackIndex, data))

    open fun playEntry(trackIndex: Int, data: SpineAnimationData): SpineTrackEntry? {
        val prevEntry = this.spineInfo.trackEntries[trackIndex]
        val prevName = this.spineInfo.trackAnimationNames[trackIndex]
        // Reuses the current entry when the same animation is requested without force or queue,
        // and it is either still running or looping. This avoids restarting the animation from the
        // beginning.
        if (!data.force && data.name == prevName && !data.queue && ((this.spineInfo.trackEntries[trackIndex] != null && !this.spineInfo.trackEntries[trackIndex]!!.isComplete) || data.loop)) {
            if (data.loop) {
                this.spineInfo.trackEntries[trackIndex]?.let { it.setLoop(true) }
            }
            this.spineInfo.onTrackChanged(trackIndex, data, prevEntry)
            return this.spineInfo.trackEntries[trackIndex]
        }
        // An empty track above 0 first gets an empty animation so the new one mixes in from the
        // setup pose, not snapping in.
        val entry = if (trackIndex > 0 && this.spineInfo.trackAnimationNames[trackIndex] == "") {
            this.spineObject.getState().setEmptyAnimation(trackIndex, 0.0f)
            this.spineObject.getState().addAnimation(trackIndex, data.name, data.loop, data.delay)
        } else if (data.queue) {
            this.spineObject.getState().addAnimation(trackIndex, data.name, data.loop, data.delay)
        } else if (data.delay > 1.0E-6f) {
            this.spineObject.getState().setEmptyAnimation(trackIndex, 0.0f)
            this.spineObject.getState().addAnimation(trackIndex, data.name, data.loop, data.delay)
        } else {
            this.spineObject.getState().setAnimation(trackIndex, data.name, data.loop)
        }
        // When the animation is missing, the track's bookkeeping is cleared so later reuse checks
        // do not match a stale entry.
        if (entry.isNull()) {
            this.spineInfo.trackAnimationNames[trackIndex] = ""
            this.spineInfo.trackEntries[trackIndex] = null
            var msg2 = "===" + this.spineInfo.getName() + ": No such animation \"" + data.name + "\" track:" + trackIndex
            if (this.spineObject.getState().isNull) {
                msg2 = msg2 + " (state.isNull=true)"
            }
            severe(msg2)
            return null
        }
        // NaN means no mix was given; it then comes from the script's transition table for the
        // previous name to the new name.
        val mix = if (data.mixDuration.isNaN()) this.script.getTransitionDuration(this.spineInfo.trackAnimationNames[trackIndex], data.name) else data.mixDuration
        val actorScale = this.script.actorScale
        val speed = data.speed
        // Infinity or NaN speed falls back to the script speed; either way the value is multiplied
        // by the actor scale. For example, scale 0.5 and speed 2 give a time scale of 1.
        val timeScale = actorScale * (if (speed.isInfinite() || speed.isNaN()) this.script.getAnimationSpeed(trackIndex, data.name) else data.speed)
        entry.setMixDuration(mix)
        entry.setTimeScale(timeScale)
        if (data.reverse) {
            entry.setReverse(true)
            // The extra zero-time update applies reverse before the regular update poses the
            // skeleton.
            this.spineObject.update(0.0f)
        }
        this.spineObject.update(0.0f)
        if (Settings.isDebug && (this.script.verbose || this.spineInfo.isDebug())) {
            val duration = entry.getTrackDuration()
            var msg3 = "===  " + this.spineInfo.getName() + ": tr" + trackIndex + ": \"" + prevName + "\" > \"" + data.name + "\" mix=" + mix + " loop=" + data.loop + " dur=" + duration
            if (timeScale != 1.0f) {
                msg3 = msg3 + " speed=" + timeScale
            }
            if (data.queue) {
                msg3 = msg3 + " queue"
            }
            if (data.reverse) {
                msg3 = msg3 + " reverse"
            }
            if (data.queue && data.delay > 1.0E-6f) {
                msg3 = msg3 + " delay=" + data.delay
            }
            p(msg3)
            if (data.name == this.spineInfo.trackAnimationNames[trackIndex]) {
                p("===  " + this.spineInfo.getName() + ": condition to reuse: " + (!data.queue) + " && (" + (this.spineInfo.trackEntries[trackIndex] != null && !this.spineInfo.trackEntries[trackIndex]!!.isComplete) + " || " + data.loop + ")")
            }
        }
        this.spineInfo.trackAnimationNames[trackIndex] = data.name
        this.spineInfo.trackEntries[trackIndex] = entry
        this.spineInfo.onTrackChanged(trackIndex, data, prevEntry)
        return entry
    }

    fun stop(trackIndex: Int, mixDuration: Float = 0.0f) {
        if (this.spineInfo.trackAnimationNames[trackIndex] == "") {
            return
        }
        var mix = mixDuration
        // NaN mix is treated as an immediate cut.
        if (mix.isNaN()) {
            mix = 0.0f
        }
        this.spineObject.getState().setEmptyAnimation(trackIndex, mix)
        if (Settings.isDebug && (this.script.verbose || this.spineInfo.isDebug())) {
            p("===  " + this.spineInfo.getName() + ": tr" + trackIndex + ": \"" + this.spineInfo.trackAnimationNames[trackIndex] + "\" > \"\" mix=" + mix)
        }
        // Only the name is cleared; the entry stays, so hasTrack reports false afterwards.
        this.spineInfo.trackAnimationNames[trackIndex] = ""
    }

    fun playAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean = false): SpineTrackEntry? =
        play(trackIndex, name, loop, queue)
}
