// Stand-in for the engine's ambient sound controller (ambient.SoundController): once started it loops the wind
// sound of the landscape, as loud as the wind model's wind (full at 20 m/s), paused while the landscape does not
// play. No device is opened.
package ambient

import landscape.LandscapeContext
import sound.SoundPlayback
import wind.WindModel
import kotlin.math.abs
import kotlin.math.min

class SoundController(private val context: LandscapeContext, private val wind: WindModel) {
    private var play = false
    var windLoop: SoundPlayback? = null
        private set

    fun setPlay(play: Boolean) {
        this.play = play
        windLoop?.let { update(it) }
    }

    fun start() {
        val loop = context.soundManager?.getSound("ambient/wind.ogg") ?: return
        windLoop = loop
        loop.setLoopCount(-1)
        update(loop)
        loop.play()
    }

    private fun update(loop: SoundPlayback) {
        loop.setVolume(min(abs(wind.speed) / 20f, 1f))
        loop.setPaused(!play)
    }

    fun dispose() {
        windLoop?.dispose()
        windLoop = null
    }
}
