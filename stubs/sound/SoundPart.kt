// Stand-in for the engine's sound part (sound.SoundPart): a landscape sound source that the host shows or hides
// and activates or deactivates; subclasses hear each change and release their sounds on dispose.
package sound

abstract class SoundPart(val soundManager: SoundManager?) {
    private var visible = false
    private var active = false

    fun isVisible(): Boolean = visible

    fun isActive(): Boolean = active

    fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        onVisibilityChanged(value)
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        onActiveChanged(value)
    }

    fun dispose() {
        release()
    }

    protected open fun onVisibilityChanged(visible: Boolean) {
    }

    protected open fun onActiveChanged(active: Boolean) {
    }

    protected abstract fun release()
}
