package mood

/**
 * Grandpa's door clips. Exits: happy, sad, plain. Entries: scene, direct, plain, diagonal, run,
 * and the one where the pig runs out of the door.
 */
object GrandpaAnimations {
    /**
     * The arrays can be written to, and a write is seen by every reader.
     */
    val homeOutNames = arrayOf("home_out/home_out_happy", "home_out/home_out_sad", "home_out/default")
    val homeInNames = arrayOf(
        "home_in/home_in_scene",
        "home_in/home_in_direct",
        "home_in/default",
        "home_in/home_in_45",
        "home_in/home_in_run",
        "home_in/scene_pig2"
    )
}
