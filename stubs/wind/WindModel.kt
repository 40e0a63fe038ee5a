// Stand-in for the engine's wind model (wind.WindModel): the wind of the landscape, read from its context's
// weather while it plays. It keeps the last speed it read when paused.
package wind

import landscape.LandscapeContext

class WindModel {
    private var context: LandscapeContext? = null
    private var play = false
    private var lastSpeed = 0f
    var isDisposed = false
        private set

    /** Signed wind speed in m/s. */
    val speed: Float
        get() {
            if (play && !isDisposed) lastSpeed = context?.windSpeed ?: 0f
            return lastSpeed
        }

    fun setContext(context: LandscapeContext) {
        this.context = context
        lastSpeed = context.windSpeed
    }

    /**
     * How much the wind leaves of a walker's speed at depth [z]: calm up to 5 m/s, then down to 0.7 at 20 m/s and
     * more; the wind blows alike at every depth here.
     */
    fun computeFactor(z: Float): Float = 1f - 0.3f * ((kotlin.math.abs(speed) - 5f) / 15f).coerceIn(0f, 1f)

    fun setPlay(play: Boolean) {
        this.play = play
    }

    fun dispose() {
        isDisposed = true
        context = null
    }
}
