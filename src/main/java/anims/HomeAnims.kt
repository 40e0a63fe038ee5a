package anims

import animations.HumanAnimations
import app.landscape.house.HomeOutAnimations

/**
 * Grandma's home-out and home-in body clips: the same tables the home scripts use.
 */
object HomeAnims {
    /**
     * Getters, so each read goes back to the tables and nothing is cached here.
     */
    val homeOut get() = HomeOutAnimations.getAnimations()
    val homeIn get() = HumanAnimations.getHomeInAnimations()
}
