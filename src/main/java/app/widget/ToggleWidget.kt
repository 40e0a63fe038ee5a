/*
 * Labeled widget with an observable flag, false at start; each change fires changed.
 */
package app.widget

import rs.core.event.ObservableValue

class ToggleWidget(id: String, title: String): LabeledWidget(id, title) {
    val toggled = ObservableValue<Boolean>(false)

    init {
        toggled.onChange { dispatchToggle(it) }
    }
    private fun dispatchToggle(b: Boolean) {
        changed.dispatch(this)
    }
}
