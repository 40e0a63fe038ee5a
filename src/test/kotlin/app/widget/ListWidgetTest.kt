/*
 * Checks that ListWidget reports a change from any of its items, passing itself as the event
 * value. It also checks that clear empties the list so later item changes are no longer heard.
 */
package app.widget

import org.junit.Assert.assertEquals
import org.junit.Test
import rs.core.event.EventListener

class ListWidgetTest {
    @Test
    fun listForwardsItemChangesUntilCleared() {
        val list = ListWidget("list", "Settings")
        val toggle = ToggleWidget("sound", "Sound")
        val counter = CounterWidget("count")
        val form = FormWidget("name", "Name")
        listOf(toggle, counter, form).forEach { list.addItem(it) }
        val heard = ArrayList<Any?>()
        list.changed.addListener(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                heard.add(value)
            }
        })

        // A toggle, a counter and a form text change once each, and each change produces exactly
        // one list event.
        toggle.toggled.value = true
        counter.counter.value = 3
        form.text.value = "Grandpa"
        assertEquals(listOf<Any?>(list, list, list), heard)

        list.clear()
        toggle.toggled.value = false
        counter.counter.value = 4
        assertEquals(3, heard.size)
        assertEquals(0, list.items.size)
    }
}
