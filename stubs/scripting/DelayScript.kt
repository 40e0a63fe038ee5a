// Stand-in for the engine's delay script (scripting.DelayScript): finishes once its delay of ticker time has passed.
package scripting

class DelayScript(delayMs: Long) : Script() {
    var delayMs: Long = delayMs
        private set
    private var elapsed = 0L

    constructor(delayMs: Int) : this(delayMs.toLong())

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
