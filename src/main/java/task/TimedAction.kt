package task

import app.animal.task.ActionTask

/** A step that finishes by itself after [durationMs] of script time. */
open class TimedAction(private val durationMs: Int) : ActionTask() {
    private var elapsedMs = 0f

    override fun update(delta: Float) {
        // delta is in seconds: 0.016 adds 16 ms.
        elapsedMs += delta * 1000f
        if (elapsedMs >= durationMs) finish()
    }
}
