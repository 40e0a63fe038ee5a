// Stand-in for the engine's text field factory (text.TextFieldFactory): makes a text display object in a style.
// Nothing is drawn; the field keeps its text and colour.
package text

import rs.lib.mp.pixi.DisplayObject

object TextFieldFactory {
    class TextField(val style: TextStyle) : DisplayObject() {
        var text = ""
            private set
        var color = 0
            private set

        fun setText(value: String) {
            text = value
        }

        fun setColor(value: Int) {
            color = value
        }

        /** Lays the text out; with no glyphs to measure there is nothing to do. */
        fun validate() {
        }
    }

    fun create(style: TextStyle): TextField = TextField(style)
}
