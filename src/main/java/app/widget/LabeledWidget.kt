/*
 * Selectable widget with a title, an optional summary and a highlight flag that starts true.
 */
package app.widget

open class LabeledWidget(id: String, val title: String): SelectableWidget(id) {

    var summary: String? = null
    var highlighted: Boolean = true

    override fun toString(): String {
        return "${super.toString()}, title=$title, summary=$summary"
    }
}
