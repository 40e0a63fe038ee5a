package app.mood

import landscape.SceneView
import kotlin.random.Random
import util.Clock

/**
 * A human's mood: joy and energy in 0..1, drawn when the mood is made, read against the weather
 * and the hour of the scene. Scenes gate their optional steps on it.
 */
class Mood(private val view: SceneView) {
    enum class Style { NAKED, HEADBAND, WINTER_HAT }

    /**
     * Seeded from the clock, so each Mood draws its own joy and energy.
     */
    private val random = Random(Clock.now())
    private var joy = random.nextFloat()
    private var energyLevel = random.nextFloat()

    private val temperature: Float
        get() = view.context.weather.temperature.value

    /** Energy, lower at night. */
    fun getEnergy(): Float = if (view.context.sunState.isNight()) energyLevel * 0.5f else energyLevel

    fun fatigue(): Float = 1f - getEnergy()

    /** Joy in thirds: 1 high, 2 middle, 3 low. */
    fun getLevel(): Int = 3 - (joy * 3f).toInt().coerceAtMost(2)

    fun addJoy(amount: Float) {
        // Kept within 0..1, so big gains or losses saturate.
        joy = (joy + amount).coerceIn(0f, 1f)
    }

    fun isHappy(): Boolean = joy > 0.6f

    /** A low mood: scenes that need a good one are not chosen. */
    fun isLowMood(): Boolean = joy < 0.25f

    fun isTired(): Boolean = getEnergy() < 0.35f

    fun isSleepy(): Boolean = getEnergy() < 0.2f

    /** Above 25 °C; an unknown temperature is not hot. */
    fun isHot(): Boolean = temperature > 25f

    val activity: Float
        get() = getEnergy()

    val patience: Float
        get() = joy

    val isHurried: Boolean
        get() = getEnergy() > 0.8f

    val wantsStretch: Boolean
        get() = needsStretch()

    fun needsStretch(): Boolean = fatigue() > 0.6f

    /** What grandpa wears on his head for sport: a hat in frost, nothing in heat, else a headband. */
    fun headwear(): Style = when {
        // In winter the hat wins even on a hot day.
        temperature < 0f || view.context.seasonState.seasonId == "winter" -> Style.WINTER_HAT
        isHot() -> Style.NAKED
        else -> Style.HEADBAND
    }
}
