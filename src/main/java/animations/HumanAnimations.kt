package animations

/**
 * Clip names shared by the human skeletons (grandpa and grandma).
 */
object HumanAnimations {
    private val idleAnimations = listOf("idle", "stand")
    /**
     * The order is read by index: index 1 must stay the resting pose.
     */
    private val armPoses = listOf(
        "tracks/arms/hands_behind_back",
        "tracks/arms/hands_down",
        "tracks/arms/hands_on_belt",
        "tracks/arms/hands_crossed"
    )
    /**
     * Index 0 must stay the scene entrance, with 1 and 2 the direct clips.
     */
    private val homeInAnimations = listOf("home_in/home_in_scene", "home_in/home_in_direct", "home_in/home_in_45")
    /**
     * Index 3, the nod, is the clip played without a blend, so keep it last.
     */
    private val headAnimations = listOf(
        "tracks/head/look_left",
        "tracks/head/look_right",
        "tracks/head/look_up",
        "tracks/head/nod"
    )
    private val sitAnimations = listOf("bench/bench_sleep_start", "bench/bench_sleep", "bench/bench_sleep_finish")

    /** Standing clips: the head set of direction 0 applies to them. */
    fun getIdleAnimations(): List<String> = idleAnimations

    /** Arm poses of track 3; index 1 is the resting pose. */
    fun getArmPoses(): List<String> = armPoses

    /** Home-in clips: 0 the scene entrance, 1 and 2 the direct ones. */
    fun getHomeInAnimations(): List<String> = homeInAnimations

    /** Head clips; index 3 plays without a blend. */
    fun getHeadAnimations(): List<String> = headAnimations

    /** Seated clips that use the resting hand track. */
    fun getSitAnimations(): List<String> = sitAnimations
}
