// Stand-in for the engine's script runtime (scripting.Script): a unit of behaviour that is initialised once, starts,
// ticks on a time.Timeline, and finishes or is cancelled; onFinishSignal hears both
// (isCancelled tells them apart). A script started by another (Script.start) is its child: it shares the
// parent's ticker and is cancelled when the parent ends.
package scripting

import rs.core.event.TypedSignal
import time.Timeline

abstract class Script {
    class ScriptEvent(val script: Script)

    val onFinishSignal = TypedSignal<ScriptEvent>()
    /** Started at some time: running now or already ended. */
    val isStarted: Boolean
        get() = isRunning || isFinished
    // ActorScript has a function isRunning() of its own (the run gait), so the getter gets another JVM name.
    @get:JvmName("isRunning_")
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var isEnabled = true
        private set
    private var isInitialized = false
    private var parent: Script? = null
    private val children = ArrayList<Script>()
    private var ticker: Timeline? = null
    private val tick: (Long) -> Unit = { deltaMs -> if (isRunning && isEnabled) doTick(deltaMs) }

    fun parent(): Script? = parent

    fun setTicker(ticker: Timeline?) {
        this.ticker?.remove(tick)
        this.ticker = ticker
        if (isRunning) ticker?.add(tick)
    }

    /** Pauses (false) or resumes (true) the ticking; re-enabling a running script calls doResume. */
    fun setEnabled(enabled: Boolean) {
        if (isEnabled == enabled) return
        isEnabled = enabled
        if (enabled && isRunning) doResume()
    }

    fun start() {
        if (isRunning) return
        isCancelled = false
        isFinished = false
        isRunning = true
        ticker?.add(tick)
        if (!isInitialized) {
            isInitialized = true
            doInit()
        }
        trace?.invoke(this, "start")
        if (isRunning) doStart()
    }

    fun finish() {
        if (!isRunning) return
        end()
        doFinish()
        trace?.invoke(this, "finish")
        onFinishSignal.dispatch(ScriptEvent(this))
    }

    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        end()
        doFinish()
        trace?.invoke(this, "cancel")
        onFinishSignal.dispatch(ScriptEvent(this))
    }

    private fun end() {
        isRunning = false
        isFinished = true
        ticker?.remove(tick)
        for (child in children.toList()) child.cancel()
        parent?.children?.remove(this)
        parent = null
    }

    /** Cancels the script if it runs, then releases it. */
    open fun dispose() {
        cancel()
        doDispose()
    }

    protected open fun doInit() {
    }

    protected open fun doStart() {
    }

    protected open fun doResume() {
    }

    protected open fun doTick(deltaMs: Long) {
    }

    protected open fun doFinish() {
    }

    protected open fun doDispose() {
    }

    companion object {
        /** The engine's debug hook: hears every script's start, finish and cancel. */
        @JvmStatic
        var trace: ((Script, String) -> Unit)? = null

        /** Starts [script] as a child of [parent], on the parent's ticker. */
        @JvmStatic
        fun start(parent: Script, script: Script) {
            script.parent = parent
            parent.children.add(script)
            script.setTicker(parent.ticker)
            script.start()
        }
    }
}
