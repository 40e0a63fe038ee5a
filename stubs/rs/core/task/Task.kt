// Stand-in for the engine's asynchronous task (rs.core.task): starts, runs and finishes once;
// onFinish hears the finish whether it succeeded, failed or was cancelled.
package rs.core.task

import rs.core.event.Signal

abstract class Task {
    val onFinish = Signal()
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var error: Throwable? = null
        private set

    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    fun start() {
        if (isRunning || isFinished) return
        isRunning = true
        try {
            doStart()
        } catch (e: Exception) {
            fail(e)
        }
    }

    protected open fun doStart() {
        finish()
    }

    fun finish() {
        if (isFinished) return
        isRunning = false
        isFinished = true
        onFinish.dispatch(this)
    }

    fun fail(e: Throwable) {
        error = e
        finish()
    }

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        finish()
    }
}
