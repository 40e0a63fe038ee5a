// Stand-in for the engine's text style (text.TextStyle): a font and a size in pixels.
package text

import font.FontManager

class TextStyle(val font: FontManager.Font, val size: Int)
