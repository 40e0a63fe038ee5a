// Stand-in for the engine's delay task (rs.core.task): finishes once its delay of ticker time (time.Timeline.main)
// has passed.
package rs.core.task

import time.Timeline

class DelayTask(private val delayMs: Long) : Task() {
    private var elapsed = 0L
    private val tick: (Long) -> Unit = { deltaMs ->
        elapsed += deltaMs
        if (elapsed >= delayMs) finish()
    }

    init {
        onFinishSignal.addOnce { _: TaskEvent -> Timeline.main.remove(tick) }
    }

    override fun doStart() {
        elapsed = 0
        if (delayMs <= 0) finish() else Timeline.main.add(tick)
    }
}
