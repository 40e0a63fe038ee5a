// Stand-in for the engine's font manager (font.FontManager): the fonts text fields are set in.
package font

object FontManager {
    class Font(val name: String)

    val defaultFont = Font("default")
}
