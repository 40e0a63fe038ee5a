package state

/** Grandpa's slots that only the sport and winter skins colour (hat, headband, scarf). */
object SkinSlots {
    /**
     * A fixed list in this order, exposed only as an Iterable.
     */
    val names: Iterable<String> = listOf("hat", "headband", "scarf")
}
