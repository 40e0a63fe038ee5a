// Stand-in for the engine's script runtime (scripting.Script): a unit of behaviour that starts, ticks
// on a time.Timeline, and finishes or is cancelled; onFinish hears both (isCancelled tells them apart).
package scripting

import rs.core.event.Signal
import time.Timeline

abstract class Script {
    class ScriptEvent(val target: Script)

    val onFinish = Signal()
    var isRunning = false
        private set
    var isCancelled = false
        private set
    var isEnabled = true
        private set
    private var ticker: Timeline? = null
    private val tick: (Long) -> Unit = { deltaMs -> if (isRunning && isEnabled) doTick(deltaMs) }

    fun setTicker(ticker: Timeline?) {
        this.ticker?.remove(tick)
        this.ticker = ticker
        if (isRunning) ticker?.add(tick)
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun start() {
        isCancelled = false
        isRunning = true
        ticker?.add(tick)
        doStart()
    }

    fun finish() {
        if (!isRunning) return
        end()
        doFinish()
        onFinish.dispatch(ScriptEvent(this))
    }

    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        end()
        onFinish.dispatch(ScriptEvent(this))
    }

    private fun end() {
        isRunning = false
        ticker?.remove(tick)
    }

    protected open fun doStart() {
    }

    protected open fun doTick(deltaMs: Long) {
    }

    protected open fun doFinish() {
    }
}
