/*
 * Fires changedEvent after random delays while a count stays below its maximum, using one
 * DelayScript run on the given Timeline. setCount and setMaxCount mark the schedule dirty and
 * reschedule at once, while setScale only marks it dirty, so a new scale applies at the next
 * refresh or setter call. A finished delay does not rearm itself; the next one starts only when
 * refresh or a setter runs again.
 */
package app.idle

import rs.core.event.EventListener
import rs.core.event.Signal
import scripting.DelayScript
import scripting.Script
import time.Timeline
import util.RandomUtil

class IdleTimer(private val ticker: Timeline) {
    private var maxCount = 0
    private var count = 0
    @JvmField
    var durationOverride: Long = -1
    private var timer: DelayScript? = null
    private var dirty = false
    private var scale = 1000f

    private val timerListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent) {
            val timer = e.script as DelayScript
            if (timer.isCancelled) return
            changedEvent.dispatch(null)
        }
    }

    @JvmField
    var changedEvent = Signal()

    private fun scheduleNext() {
        // A running timer is kept unless the inputs changed; a finished or stopped one is rearmed.
        if (!dirty && timer?.isRunning ?: false) {
            // already scheduled
            return
        }
        dirty = false
        val timer = (timer ?: DelayScript(1000L).also {
            it.setTicker(ticker)
            it.onFinishSignal.addListener(timerListener)
            timer = it
        })
        if (timer.isRunning) timer.cancel()
        timer.setEnabled(count < maxCount)
        // At or above the maximum the timer stays disabled and unstarted.
        if (count >= maxCount) return
        // random delay between 0.5 and 1.5 of the average step
        val step = scale / maxCount
        // With scale 1000 and maxCount 4 the step is 250, so the delay is drawn from 125 to 375.
        val delay = RandomUtil.range(0.5f * step, 1.5f * step).toLong()
        timer.setDelay(if (durationOverride != -1L) durationOverride else delay)
        timer.start()
    }

    fun stop() {
        val timer = timer
        if (timer != null) {
            if (timer.isRunning) timer.cancel()
            this.timer = null
        }
    }

    fun refresh() {
        scheduleNext()
    }

    fun setScale(scale: Float) {
        if (this.scale == scale) return
        this.scale = scale
        dirty = true
    }

    fun setMaxCount(maxCount: Int) {
        if (this.maxCount == maxCount) return
        this.maxCount = maxCount
        dirty = true
        scheduleNext()
    }

    fun setCount(count: Int) {
        if (this.count == count) return
        this.count = count
        dirty = true
        scheduleNext()
    }
}
