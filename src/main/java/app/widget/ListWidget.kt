/*
 * Holds selectable items and re-fires each item's changed signal as its own, with the list as
 * payload.
 */
package app.widget

import rs.core.event.EventListener

class ListWidget(id: String, val label: String?): Widget(id) {
    val items: MutableList<SelectableWidget> = ArrayList()

    /**
     * Every item gets the one shared listener, and clear removes it from all items before emptying
     * the list.
     */
    fun addItem(item: SelectableWidget) {
        item.changed.addListener(listener)
        items.add(item)
    }

    fun clear() {
        items.forEach {
            it.changed.remove(listener)
        }
        items.clear()
    }

    private val listener = object : EventListener<Widget> {
        override fun onEvent(value: Widget) {
            this@ListWidget.changed.dispatch(this@ListWidget)
        }
    }
}
