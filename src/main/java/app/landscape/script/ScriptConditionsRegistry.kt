package app.landscape.script

import util.FloatRange

/**
 * The weather, season and time a grandma scene needs, by script id: a scene whose conditions fail
 * is not drawn.
 */
object ScriptConditionsRegistry {
    /**
     * Temperature and feels-like default to -40 to 45 °C. All listed defaults apply unless a scene
     * sets its own.
     */
    class Conditions(
        val seasons: Set<String>,
        /** Cloud ids allowed; empty allows any sky. */
        val clouds: Set<String> = emptySet(),
        /** Air temperature in °C, bounds inclusive. */
        val temperatureRange: FloatRange = FloatRange(-40f, 45f),
        val feelsLikeRange: FloatRange = FloatRange(-40f, 45f),
        /** Minutes of the local day, bounds inclusive. */
        val timeRange: IntRange = 0..24 * 60 - 1,
        /** False when the scene is skipped while the mood is low. */
        val isMoodAllowed: Boolean = true,
        val isPrecipitationAllowed: Boolean = false,
        val isThunderAllowed: Boolean = false
    )

    private val warm = setOf("spring", "summer", "autumn")
    /**
     * The same three warm seasons plus winter.
     */
    private val all = warm + "winter"

    /**
     * Minutes: 5 * 60..21 * 60 is 300..1260, so 05:00 to 21:00 with both ends allowed.
     */
    val conditions: Map<String, Conditions> = mapOf(
        "grandma_milk_cow" to Conditions(warm, temperatureRange = FloatRange(0f, 40f), timeRange = 5 * 60..21 * 60),
        "grandma_wander" to Conditions(all, temperatureRange = FloatRange(-25f, 35f), timeRange = 7 * 60..21 * 60),
        "grandma_bench" to Conditions(
            warm, clouds = setOf("clear", "fair", "partlyCloudy", "cloudy"),
            temperatureRange = FloatRange(8f, 35f), feelsLikeRange = FloatRange(8f, 35f),
            timeRange = 8 * 60..20 * 60, isMoodAllowed = false
        ),
        "grandma_coffee" to Conditions(
            all, temperatureRange = FloatRange(-10f, 32f), feelsLikeRange = FloatRange(-10f, 32f),
            timeRange = 7 * 60..19 * 60
        )
    )
}
