// Stand-in for the engine's asynchronous task (rs.core.task): starts, runs and finishes once, with success, error
// or cancel; the finish callback and onFinishSignal hear the finish once, with a TaskEvent.
package rs.core.task

import rs.core.event.TypedSignal

abstract class Task {
    val onFinishSignal = TypedSignal<TaskEvent>()
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var error: Throwable? = null
        private set
    private var finishCallback: ((TaskEvent) -> Unit)? = null

    @get:JvmName("isSuccess_")
    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    fun isSuccess(): Boolean = isSuccess

    fun setOnFinishCallbackFun(callback: ((TaskEvent) -> Unit)?) {
        finishCallback = callback
    }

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

    protected open fun doCancel() {
    }

    fun finish() {
        if (isFinished) return
        isRunning = false
        isFinished = true
        val event = TaskEvent(this)
        finishCallback?.invoke(event)
        onFinishSignal.dispatch(event)
    }

    fun fail(e: Throwable) {
        if (isFinished) return
        error = e
        finish()
    }

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        doCancel()
        finish()
    }
}
