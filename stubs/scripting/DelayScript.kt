// Stand-in for the engine's delay script (scripting.DelayScript): finishes once its delay of ticker time has passed.
package scripting

class DelayScript(private var delayMs: Long) : Script() {
    private var elapsed = 0L

    fun setDelay(delayMs: Long) {
        this.delayMs = delayMs
    }

    override fun doStart() {
        elapsed = 0
    }

    override fun doTick(deltaMs: Long) {
        elapsed += deltaMs
        if (elapsed >= delayMs) finish()
    }
}
