/*
 * Builds the table of when each grandpa scene id may be drawn. Each entry is a Conditions value
 * that keeps the wide defaults and overrides only the fields where a scene differs. build()
 * creates a new map on every call, and the three presets are shared by several ids.
 */
package app.grandpa

/**
 * When each grandpa scene may be drawn, by scene id: seasons, cloud ids (empty: any), temperature
 * and feels-like ranges in °C, the local hours, and whether tiredness, falling rain or snow, and fog
 * allow it.
 */
object ScriptConditionRegistry {
    class Range(val min: Float, val max: Float)

    /**
     * The default hours 7..21 is an inclusive IntRange, so it covers 15 local hours from 7 through
     * 21.
     */
    class Conditions(
        val seasons: Collection<String> = ALL_SEASONS,
        val temperature: Range = Range(-50f, 50f),
        val feelsLike: Range = Range(-50f, 50f),
        val clouds: Collection<String> = emptyList(),
        val hours: IntRange = 7..21,
        val allowsTired: Boolean = true,
        val allowsPrecipitation: Boolean = false,
        val allowsFog: Boolean = true
    )

    private val ALL_SEASONS = listOf("spring", "summer", "autumn", "winter")
    /**
     * Leaves out only winter, so the digging and yard chores are never drawn in winter.
     */
    private val WARM_SEASONS = listOf("spring", "summer", "autumn")

    fun build(): Map<String, Conditions> {
        /**
         * The range 0..23 covers every hour, so together with allowsPrecipitation this preset is
         * the loosest one in the table.
         */
        val always = Conditions(hours = 0..23, allowsPrecipitation = true)
        val outdoor = Conditions()
        /**
         * Differs from the outdoor preset only by refusing a tired mood.
         */
        val labour = Conditions(allowsTired = false)
        /**
         * Every key is distinct, so no entry overwrites another. Scenes that share a preset share
         * the same Conditions object.
         */
        return mapOf(
            "grandpa_reaction" to always,
            "grandpa_idle" to always,
            "grandpa_weather_watch" to Conditions(allowsPrecipitation = true),
            "grandpa_chicken" to outdoor,
            "grandpa_pose" to outdoor,
            "grandpa_gesture" to outdoor,
            "grandpa_look_around" to outdoor,
            "grandpa_stretch" to outdoor,
            "grandpa_pipe" to outdoor,
            "grandpa_rest" to outdoor,
            "grandpa_wander" to outdoor,
            "grandpa_well" to outdoor,
            "grandpa_bench" to Conditions(temperature = Range(-5f, 50f)),
            "grandpa_bench_chicken_feed" to outdoor,
            "grandpa_coffee" to outdoor,
            "grandpa_dog_play" to labour,
            "grandpa_workout" to Conditions(temperature = Range(0f, 35f), allowsTired = false),
            "grandpa_woodcutter" to labour,
            "grandpa_work" to labour,
            "grandpa_carry" to labour,
            "grandpa_sweep" to labour,
            "grandpa_digging" to Conditions(seasons = WARM_SEASONS, allowsTired = false),
            "grandpa_yard_chore" to Conditions(seasons = WARM_SEASONS, allowsTired = false),
            "grandpa_winter_chore" to Conditions(seasons = listOf("winter"), allowsTired = false)
        )
    }
}
