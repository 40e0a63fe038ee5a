// Stand-in for the engine's landscape context (landscape.LandscapeContext): what a landscape is shown in, set up by
// the host: the model (season, weather, time, light) and what follows from it (season state, moment, sun, wind
// speed), the sky, the display mode, the sound manager, the host's resource task, and the signal that tells what
// changed (a DeltaEvent with a LandscapeContextDelta).
package landscape

import landscapecontext.LandscapeContextDelta
import resource.ResourceLoadTask
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import season.SeasonInfo
import sound.SoundManager

class LandscapeContext(val soundManager: SoundManager? = SoundManager()) {
    @get:JvmName("model_")
    val model = LandscapeModel()
    val onChange = Signal()
    val sky = Sky()
    val moment = Moment()
    val sunState = SunState()
    /** The host's display mode (a number the host defines). */
    @JvmField var mode = 0
    private var resourceTask: ResourceLoadTask? = null

    val weather: LandscapeModel.Weather
        get() = model.weather

    val seasonState: SeasonInfo
        get() = model.seasonInfo

    /** Signed wind speed in m/s, from the model's weather. */
    val windSpeed: Float
        get() = model.weather.wind.getSpeed()

    fun getModel(): LandscapeModel = model

    fun getResourceTask(): ResourceLoadTask? = resourceTask

    fun setResourceTask(task: ResourceLoadTask?) {
        resourceTask = task
    }

    /** Tells the listeners of [onChange] what changed. */
    fun dispatchChange(delta: LandscapeContextDelta) {
        onChange.dispatch(DeltaEvent(delta))
    }

    /** The moment shown: the model's local time. */
    inner class Moment {
        val localTime: Long
            get() = model.time.value
    }

    /** Where the sun is; it rises at 6:00 and sets at 20:00 local time. */
    inner class SunState {
        fun isNight(): Boolean {
            val hour = Math.floorMod(model.time.value, DAY_MS) / HOUR_MS
            return hour < 6 || hour >= 20
        }
    }

    private companion object {
        const val HOUR_MS = 3_600_000L
        const val DAY_MS = 24 * HOUR_MS
    }
}
