package seating

import app.landscape.script.HumanType

/** Where each human sits on the bench: the offset along the bench from its first stop. */
object HeightTable {
    /**
     * Only grandpa and grandma have an offset; other types get null from the map.
     */
    private val heights = mapOf<HumanType, Number>(HumanType.GRANDPA to 60, HumanType.GRANDMA to 40)

    fun heights(): Map<HumanType, Number> = heights
}
