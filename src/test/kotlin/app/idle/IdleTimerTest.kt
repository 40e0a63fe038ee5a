/*
 * Drives IdleTimer from its own Timeline rather than the shared clock, and counts changedEvent
 * dispatches in changes. Most tests set durationOverride to get a fixed 100 ms delay. They check
 * that one armed wait fires once, that refresh and setCount re-arm the wait, and that stop
 * silences it. They also check that nothing fires while the count has reached the limit set by
 * setMaxCount.
 */
package app.idle

import org.junit.Assert.assertEquals
import org.junit.Test
import rs.core.event.EventListener
import time.Timeline

class IdleTimerTest {
    private val ticker = Timeline()
    private val timer = IdleTimer(ticker)
    private var changes = 0

    init {
        timer.changedEvent.addListener(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                changes++
            }
        })
    }

    @Test
    fun dispatchesOncePerArmedDelay() {
        timer.durationOverride = 100
        timer.setMaxCount(2)
        // 99 of the 100 ms pass with no dispatch and the 100th fires once. A further 1000 ms adds
        // nothing until refresh arms a new wait.
        ticker.advance(99)
        assertEquals(0, changes)
        ticker.advance(1)
        assertEquals(1, changes)
        ticker.advance(1000)
        assertEquals(1, changes)
        timer.refresh()
        ticker.advance(100)
        assertEquals(2, changes)
    }

    @Test
    fun refreshKeepsTheRunningWaitOnceRearmed() {
        timer.durationOverride = 100
        timer.setMaxCount(2)
        ticker.advance(60)
        // Refreshing at 60 ms does not restart the running wait, so the first dispatch still comes
        // at 100 ms in total.
        timer.refresh()
        ticker.advance(40)
        assertEquals(1, changes)
    }

    @Test
    fun randomDelayLiesWithinHalfAndOneAndHalfSteps() {
        timer.setMaxCount(2) // step = 1000 / 2
        // With a 500 ms step the delay falls between 250 and 750 ms. 249 ms is below that range,
        // and 249 + 501 = 750 reaches its top.
        ticker.advance(249)
        assertEquals(0, changes)
        ticker.advance(501)
        assertEquals(1, changes)
    }

    @Test
    fun cancelledAndStoppedTimersStayQuiet() {
        timer.durationOverride = 100
        timer.setMaxCount(3)
        ticker.advance(50)
        timer.setCount(1) // re-arms: the running wait is cancelled, not reported
        assertEquals(0, changes)
        ticker.advance(99)
        assertEquals(0, changes)
        timer.stop()
        ticker.advance(1000)
        assertEquals(0, changes)
    }

    @Test
    fun staysQuietWhenCountReachesMaxCount() {
        timer.durationOverride = 100
        timer.setMaxCount(1)
        // A count of 1 equals the max count of 1, so no wait runs. Raising the max to 2 lets a 100
        // ms wait fire.
        timer.setCount(1)
        ticker.advance(1000)
        assertEquals(0, changes)
        timer.setMaxCount(2)
        ticker.advance(100)
        assertEquals(1, changes)
    }
}
