/*
 * Plays sounds from the world model's sound manager, shaped by the actor's position. Every play
 * goes through playSound, which first sets pan and volume from where the actor is on screen and in
 * depth, then scales that volume. The delayed variants schedule the play on the clock's current
 * thread, so pan and volume are taken when it fires.
 */
package app.landscape.script

import actors.Actor
import util.Clock
import math.MathUtil
import geom.Vector2
import sound.SoundPlayback
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class SoundPlayer(private val script: ActorScript) {

    private val actor: Actor get() = script.actor

    // --- Playback, optionally delayed ---

    fun loadSound(path: String, loop: Boolean = false, volume: Float = 1f): SoundPlayback {
        val sound = script.worldModel.getSoundManager().getSound(path)
        playSound(sound, loop, volume)
        return sound
    }

    /** The sound at [path], not played yet. */
    fun createSound(path: String): SoundPlayback = script.worldModel.getSoundManager().getSound(path)

    fun playSound(sound: SoundPlayback, loop: Boolean = false, volume: Float = 1f) {
        // Pan and volume are computed first, then the volume argument scales the computed
        // volume, so with the default of 1 the sound plays at its positional volume.
        applyPanAndVolume(sound)
        sound.setLoopCount(if (loop) -1 else 0)
        sound.setVolume(sound.volume * volume)
        sound.play()
    }

    fun playSoundDelayed(delay: Long, path: String, loop: Boolean, volume: Float) {
        // checkNotNull throws IllegalStateException when no clock thread is current.
        val thread = checkNotNull(Clock.currentThread())
        thread.schedule({ loadSound(path, loop, volume) }, delay)
    }

    fun playLoadedSoundDelayed(delay: Long, sound: SoundPlayback, loop: Boolean = false) {
        val thread = checkNotNull(Clock.currentThread())
        thread.schedule({ playSound(sound, loop) }, delay)
    }

    // --- Sounds from the village folder ---

    fun loadVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): SoundPlayback {
        // Same as loadSound, with the name looked up under the village/ folder.
        val sound = script.worldModel.getSoundManager().getSound("village/$name")
        playSound(sound, loop, volume)
        return sound
    }

    fun playVillageSoundDelayed(delay: Long, name: String, loop: Boolean = false) {
        val thread = checkNotNull(Clock.currentThread())
        thread.schedule({ loadVillageSound(name, loop) }, delay)
    }

    // --- Shared pan/volume calculation ---

    fun applyPanAndVolume(sound: SoundPlayback) {
        val globalPoint = script.layer.localToGlobal(Vector2(actor.getScreenX(), actor.y))
        // Pan maps the global x across the viewport to -1..1. For example, x 300 on a 1200 wide
        // viewport gives 0.5 - 1 = -0.5, and edgeFactor is then exp(-0.25) ≈ 0.78.
        val pan = (globalPoint.values()[0] / script.landscapeView.getViewport().getWidth()) * 2f - 1f
        val edgeFactor = exp(-abs(pan) * 0.5f)
        // Depth above panZLimit (740) fades the sound: world z 1240 gives exp(-1) ≈ 0.37, while
        // any z up to 740 gives 1.
        val heightFactor = exp(-max(actor.getWorldZ() - VillageLandscape.panZLimit, 0f) / 500f)
        val centerFactor = MathUtil.inverseLerp(abs((actor.getScreenX() / actor.getLandscape().getSceneView().getWidth()) - 0.5f), 0.65f, 0.5f)
        val volume = edgeFactor * heightFactor * centerFactor
        // The clamp matters because an actor outside the viewport yields a pan beyond ±1.
        sound.setPan(min(max(pan, -1f), 1f))
        sound.setVolume(volume)
    }
}
