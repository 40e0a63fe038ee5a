package app.animation

/**
 * Clip-name helpers for the left/right clip pairs of the human skeletons.
 */
object AnimationNames {
    /**
     * Swaps every "left" in the name with "right" and back, so "hand_carry_left_to_right" becomes
     * "hand_carry_right_to_left"; a name without a side is returned as it is.
     */
    fun mirror(name: String): String =
        name.split("left").joinToString("right") { it.replace("right", "left") }
}
