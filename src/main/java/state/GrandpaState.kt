package state

import app.mood.Mood
import landscape.SceneView
import time.TimeUtil
import kotlin.math.max
import kotlin.math.min

/**
 * Grandpa's state between scenes. Phase 0 is the night, when he only reacts; phase 1 is the day.
 * His energy drains by day and comes back at night with the time charged to him (passTime); he is
 * hungry at meal times and thirsty in the heat.
 */
class GrandpaState(private val view: SceneView) {
    val mood = Mood(view)
    var energy = 1f
    /**
     * Starts at 0 and stays there until the first update reads the sun.
     */
    var phase = 0
        private set

    /** Charges [seconds] spent in a scene or a pause. */
    fun passTime(seconds: Float) {
        // Uses the phase from the last update; this call refreshes it only afterwards.
        energy = if (phase == 0) {
            // Full recovery from 0 takes two hours: 1800 s adds 0.25.
            min(1f, energy + seconds / RECOVERY_SECONDS)
        } else {
            // A full drain takes four hours: 3600 s removes 0.25.
            max(0f, energy - seconds / DRAIN_SECONDS)
        }
        update()
    }

    /** Reads the phase again from the time of day. */
    fun update() {
        phase = if (view.context.sunState.isNight()) 0 else 1
    }

    fun isTired(): Boolean = energy < 0.3f

    fun isHungry(): Boolean = TimeUtil.getHour(view.context.moment.localTime) in MEAL_HOURS

    fun isThirsty(): Boolean {
        val temperature = view.context.weather.temperature
        // An undefined temperature never makes him thirsty.
        return temperature.isDefined() && temperature.value > 25f
    }

    private companion object {
        const val DRAIN_SECONDS = 4 * 3600f
        const val RECOVERY_SECONDS = 2 * 3600f
        val MEAL_HOURS = setOf(8, 13, 19)
    }
}
