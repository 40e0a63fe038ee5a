/*
 * Titled selectable widget with an ordered value map and observable text; only text changes fire
 * the changed signal.
 */
package app.widget

import rs.core.event.ObservableValue

class FormWidget(id: String, val title: String): SelectableWidget(id) {
    val values = LinkedHashMap<Any, Any>()
    val text = ObservableValue<String?>(null)

    init {
        text.onChange { dispatchChange(it) }
    }
    private fun dispatchChange(s: String?) {
        changed.dispatch(this)
    }

}
