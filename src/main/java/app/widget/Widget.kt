/*
 * Widget base with an id, a changed signal, an enabled flag and an overridable update hook.
 */
package app.widget

import rs.core.event.Signal

abstract class Widget(val widgetId: String) {
    val changed = Signal()
    var enabled = true

    fun update() {
        onUpdate()
    }

    protected open fun onUpdate() {
    }
}
