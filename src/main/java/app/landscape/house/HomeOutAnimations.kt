package app.landscape.house

/**
 * Clips of a human stepping out of the house: 0 the plain exit, 1 the exit carrying an item in
 * the right hand.
 */
object HomeOutAnimations {
    private val animations = listOf("home_out/default", "home_out/home_out_carry")

    /**
     * The same list on every call. Its order is the index callers pass.
     */
    fun getAnimations(): List<String> = animations
}
