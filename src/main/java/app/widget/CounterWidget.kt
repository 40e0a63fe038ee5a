/*
 * Selectable widget holding an integer counter; every change fires the widget's changed signal
 * with the widget itself.
 */
package app.widget

import rs.core.event.ObservableValue

class CounterWidget(id: String): SelectableWidget(id) {
    val counter = ObservableValue<Int>(0)

    init {
        counter.onChange { dispatchValue(it) }
    }

    private fun dispatchValue(i: Int) {
        changed.dispatch(this)
    }


}
