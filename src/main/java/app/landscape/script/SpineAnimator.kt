/*
 * Drives Spine animation tracks for the script's actor. The actor's trackAnimationNames and
 * trackEntries arrays serve as the record of what each track plays, and an empty name marks an
 * idle track. playEntry either reuses the current entry when the same clip is asked for again, or
 * starts a new one by setting, queueing or clearing and then queueing. It then applies mix
 * duration and time scale, records the name and entry, and calls onTrackChanged. stop fades a
 * track to empty and clears only its recorded name.
 */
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
    /**
     * Read through the script on each access rather than stored here.
     */
    private val spineObject: SpineObject
        get() = script.spine

    private val actor: Actor
        get() = script.getActor()

    fun stopAll() {
        this.actor.stopAllTracks()
    }

    fun hasTrack(trackIndex: Int): Boolean {
        // A track counts as playing only when it has both an entry and a non-empty name; after
        // stop the name is empty, so this returns false.
        return this.actor.trackEntries[trackIndex] != null && this.actor.trackAnimationNames[trackIndex].isNotEmpty()
    }

    fun play(trackIndex: Int, name: String, loop: Boolean = true, queue: Boolean = false): SpineTrackEntry? {
        return playEntry(trackIndex, SpineAnimationData(name, loop, queue))
    }

    /** Plays [data]; the clip must exist. */
    fun play(trackIndex: Int, data: SpineAnimationData): SpineTrackEntry = checkNotNull(playEntry(trackIndex, data))

    open fun playEntry(trackIndex: Int, data: SpineAnimationData): SpineTrackEntry? {
        val prevEntry = this.actor.trackEntries[trackIndex]
        val prevName = this.actor.trackAnimationNames[trackIndex]
        // The current entry is reused when the request is not forced, has the same name and is not
        // queued, and either the entry exists and is not complete or the request loops. For
        // example, asking again for a looping clip that is already playing keeps its progress.
        if (!data.force && data.name == prevName && !data.queue && ((this.actor.trackEntries[trackIndex] != null && !this.actor.trackEntries[trackIndex]!!.isComplete) || data.loop)) {
            if (data.loop) {
                this.actor.trackEntries[trackIndex]?.let { it.setLoop(true) }
            }
            this.actor.onTrackChanged(trackIndex, data, prevEntry)
            return this.actor.trackEntries[trackIndex]
        }
        // An idle track above 0 is first set to empty with no mix, then the clip is queued after
        // it.
        val entry = if (trackIndex > 0 && this.actor.trackAnimationNames[trackIndex] == "") {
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
        // When no entry results, the track is recorded as idle with no entry, an error is logged
        // and null is returned.
        if (entry.isNull()) {
            this.actor.trackAnimationNames[trackIndex] = ""
            this.actor.trackEntries[trackIndex] = null
            var message = "===" + this.actor.getName() + ": No such animation \"" + data.name + "\" track:" + trackIndex
            if (this.spineObject.getState().isNull) {
                message = message + " (state.isNull=true)"
            }
            severe(message)
            return null
        }
        // The recorded name here is still the previous clip, so a NaN mix asks the script for the
        // transition from the old clip to the new one.
        val mix = if (data.mixDuration.isNaN()) this.script.getTransitionDuration(this.actor.trackAnimationNames[trackIndex], data.name) else data.mixDuration
        val actorScale = this.script.actorScale
        val speed = data.speed
        // A NaN or infinite speed defers to the script's speed for this clip; either way the actor
        // scale multiplies it, so scale 0.5 and speed 2 give 1.
        val timeScale = actorScale * (if (speed.isInfinite() || speed.isNaN()) this.script.getAnimationSpeed(trackIndex, data.name) else data.speed)
        entry.setMixDuration(mix)
        entry.setTimeScale(timeScale)
        if (data.reverse) {
            entry.setReverse(true)
            // A reversed clip gets an extra zero-time update before the common one below.
            this.spineObject.update(0.0f)
        }
        this.spineObject.update(0.0f)
        if (Settings.isDebug && (this.script.verbose || this.actor.isDebug())) {
            val duration = entry.getTrackDuration()
            var message = "===  " + this.actor.getName() + ": tr" + trackIndex + ": \"" + prevName + "\" > \"" + data.name + "\" mix=" + mix + " loop=" + data.loop + " dur=" + duration
            if (timeScale != 1.0f) {
                message = message + " speed=" + timeScale
            }
            if (data.queue) {
                message = message + " queue"
            }
            if (data.reverse) {
                message = message + " reverse"
            }
            if (data.queue && data.delay > 1.0E-6f) {
                message = message + " delay=" + data.delay
            }
            p(message)
            // Logs the reuse condition with its parts, but only when the recorded name already
            // equals the requested one.
            if (data.name == this.actor.trackAnimationNames[trackIndex]) {
                p("===  " + this.actor.getName() + ": condition to reuse: " + (!data.queue) + " && (" + (this.actor.trackEntries[trackIndex] != null && !this.actor.trackEntries[trackIndex]!!.isComplete) + " || " + data.loop + ")")
            }
        }
        // The name and entry are recorded only after a clip started successfully, so a failed play
        // leaves the track marked idle.
        this.actor.trackAnimationNames[trackIndex] = data.name
        this.actor.trackEntries[trackIndex] = entry
        this.actor.onTrackChanged(trackIndex, data, prevEntry)
        return entry
    }

    fun stop(trackIndex: Int, mixDuration: Float = 0.0f) {
        // An idle track is left alone, and nothing is logged.
        if (this.actor.trackAnimationNames[trackIndex] == "") {
            return
        }
        var mix = mixDuration
        // A NaN mix is treated as an instant switch.
        if (mix.isNaN()) {
            mix = 0.0f
        }
        this.spineObject.getState().setEmptyAnimation(trackIndex, mix)
        if (Settings.isDebug && (this.script.verbose || this.actor.isDebug())) {
            p("===  " + this.actor.getName() + ": tr" + trackIndex + ": \"" + this.actor.trackAnimationNames[trackIndex] + "\" > \"\" mix=" + mix)
        }
        // Only the name is cleared; the old entry stays in trackEntries.
        this.actor.trackAnimationNames[trackIndex] = ""
    }

    /**
     * Forwards unchanged to play.
     */
    fun playAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean = false): SpineTrackEntry? =
        play(trackIndex, name, loop, queue)
}
