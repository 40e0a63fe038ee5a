// Stand-in for the engine's sound playback (sound.SoundPlayback): one sound of a file; it keeps its loop count,
// volume, pan and playing/paused state. No audio device is opened.
package sound

class SoundPlayback(val path: String) {
    /** -1 repeats without end, 0 plays once. */
    @JvmField var loopCount = 0
    @JvmField var volume = 1f
    /** -1 (left) .. 1 (right). */
    @JvmField var pan = 0f
    @JvmField var isPaused = false
    var isStarted = false
        private set
    var isDisposed = false
        private set

    /** Started, not stopped, not paused and not disposed. */
    val isPlaying: Boolean
        get() = isStarted && !isPaused && !isDisposed

    fun setLoopCount(value: Int) {
        loopCount = value
    }

    fun setVolume(value: Float) {
        volume = value
    }

    fun setPan(value: Float) {
        pan = value
    }

    fun setPaused(value: Boolean) {
        isPaused = value
    }

    fun play() {
        if (isDisposed) return
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    /** Hands the kept state to the device; with no device there is nothing to push. */
    fun updateState() {
    }

    fun dispose() {
        stop()
        isDisposed = true
    }
}
