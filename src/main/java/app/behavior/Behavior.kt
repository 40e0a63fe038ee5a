package app.behavior

/**
 * A cancellable joint activity a script runs with a partner actor; it starts once and finishes or
 * is cancelled once.
 */
abstract class Behavior {
    /** Which of the two actors the behavior drives. */
    enum class Mode { OWNER, PARTNER, BOTH }

    private var started = false
    private var finished = false

    fun start() {
        // onStart runs at most once, however often start is called.
        if (started) return
        started = true
        onStart()
    }

    fun isFinished(): Boolean = finished

    fun cancel() {
        // cancel and finish share the flag, so only the first of them calls its hook. A cancel
        // before start still marks the behavior finished.
        if (finished) return
        finished = true
        onCancel()
    }

    protected fun finish() {
        if (finished) return
        finished = true
        onFinish()
    }

    protected open fun onStart() {}

    protected open fun onCancel() {}

    protected open fun onFinish() {}
}
