package names

/** Numbered names: build("sit/idle_", 3, 1) gives sit/idle_1, sit/idle_2, sit/idle_3. */
object NameList {
    /**
     * count 0 gives an empty array; start is the first number.
     */
    fun build(prefix: String, count: Int, start: Int): Array<String> = Array(count) { prefix + (start + it) }
}
