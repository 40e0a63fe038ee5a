package hashing

import rs.lib.mp.pixi.DisplayObject

/** The hash of a display object's name, as the display tree keeps it in nameHash. */
object NameHash {
    /**
     * Matches the value the display tree stores in nameHash, so lookups by hash agree.
     */
    fun of(name: String): Int = DisplayObject.hashName(name)
}
