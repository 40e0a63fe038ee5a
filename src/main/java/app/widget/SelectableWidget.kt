/*
 * Widget base that adds a selected flag, false at start.
 */
package app.widget

abstract class SelectableWidget(id: String) : Widget(id) {
    var selected = false
}
