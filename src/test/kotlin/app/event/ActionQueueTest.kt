/*
 * Tests ActionQueue through one "rain" listener, which the constructor registers and which records
 * the Timeline.main time of each event. Each test schedules, pushes or removes actions, then
 * checks what that listener heard and what contains reports. JUnit makes a new instance for each
 * test, so each test gets a fresh queue and list. Timeline.main is shared, so times are measured
 * from each test's own start.
 */
package app.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import time.Timeline

class ActionQueueTest {
    private val queue = ActionQueue()
    private val heard = ArrayList<String>()

    init {
        queue.addListener("rain", object : ActionQueue.Listener {
            override fun onEvent(event: Any?) {
                heard.add("rain at ${Timeline.main.time}")
            }
        })
    }

    @Test
    fun scheduledActionReachesItsListenersAfterItsDelay() {
        val start = Timeline.main.time
        queue.schedule(ActionQueue.Action("rain", null), 8000)
        queue.push(ActionQueue.Action("snow", null))
        assertTrue(queue.contains("rain"))
        // 7960 ms is 40 short of the 8000 ms delay, so nothing may fire yet. The next 40 ms reach
        // exactly 8000, and the listener records start + 8000.
        Timeline.main.advance(7960)
        assertEquals(emptyList<String>(), heard)
        Timeline.main.advance(40)
        assertEquals(listOf("rain at ${start + 8000}"), heard)
        assertFalse(queue.contains("rain"))
    }

    @Test
    fun cancelledOrRemovedListenersHearNothing() {
        queue.schedule(ActionQueue.Action("rain", null), 100)
        // Removing the action before its delay runs out keeps the scheduled rain from firing.
        // After dispose, even a direct push of rain reaches no listener.
        queue.remove("rain")
        Timeline.main.advance(1000)
        queue.dispose()
        queue.push(ActionQueue.Action("rain", null))
        assertEquals(emptyList<String>(), heard)
    }

    @Test
    fun lastingActionStaysOnTheBoardUntilCancelled() {
        // Only the action marked isBlocking is kept where contains can find it. The plain appear
        // push is not kept.
        queue.push(ActionQueue.Action("milk_bowl", null, isBlocking = true))
        queue.push(ActionQueue.Action("appear", null))
        assertTrue(queue.contains("milk_bowl"))
        assertFalse(queue.contains("appear"))
        queue.remove("milk_bowl")
        assertFalse(queue.contains("milk_bowl"))
    }
}
