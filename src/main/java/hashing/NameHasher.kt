package hashing

/** The hash of a display object's name, as the display tree keeps it in nameHash. */
object NameHasher {
    /**
     * Same value as NameHash.of; both end in DisplayObject.hashName.
     */
    fun hash(name: String): Int = NameHash.of(name)
}
