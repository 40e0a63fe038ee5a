// Stand-in for the engine's landscape model (landscape): the season, weather, light and time the landscape shows.
// The host sets them; listeners of the weather hear its changes.
package landscape

import rs.core.event.ObservableValue
import rs.core.event.Signal
import season.SeasonInfo

class LandscapeModel {
    /** Season id: "spring", "summer", "autumn" or "winter". */
    val season = ObservableValue("summer")
    /** Model time: local time in ms since the epoch. */
    val time = ObservableValue(0L)
    val weather = Weather()
    /** Light level, 0 (dark) .. 1 (full daylight). */
    val light = Light()

    val seasonInfo: SeasonInfo
        get() = SeasonInfo(season.value)

    class Light {
        @JvmField var value = 1.0

        fun setValue(value: Double) {
            this.value = value
        }
    }

    class Weather {
        val onChange = Signal()
        val wind = Wind()
        /** Air temperature, °C. */
        val temperature = Temperature()
        val feelsLike = FeelsLike()
        val sky = WeatherSky()
        val current = Current(sky.precipitation)
        @JvmField val leafFall = LeafFall()

        fun getLeafFall(): LeafFall = leafFall
    }

    /** Falling leaves: on or off, how dense, how far away, how fast. */
    class LeafFall {
        var isEnabled = false
            private set
        var density = 0f
            private set
        var distance = 0f
            private set
        var speed = 0f
            private set

        fun setEnabled(value: Boolean) {
            isEnabled = value
        }

        fun setDensity(value: Float) {
            density = value
        }

        fun setDistance(value: Float) {
            distance = value
        }

        fun setSpeed(value: Float) {
            speed = value
        }
    }

    class Wind {
        private var speed = Float.NaN

        fun isProvided(): Boolean = !speed.isNaN()

        /** Signed wind speed in m/s (its sign is the direction); 0 when none is provided. */
        fun getSpeed(): Float = if (isProvided()) speed else 0f

        fun setSpeed(value: Float) {
            speed = value
        }
    }

    /** A temperature in °C; NaN when not provided. */
    class Temperature {
        @JvmField var value = Float.NaN

        fun isProvided(): Boolean = !value.isNaN()

        fun isDefined(): Boolean = isProvided()
    }

    class FeelsLike {
        val temperature = Temperature()
    }

    class Clouds {
        /** Cloud cover id, e.g. "clear", "overcast". */
        @JvmField var id = "clear"
    }

    class Precipitation {
        /** Rain or snow is falling. */
        @JvmField var isActive = false

        fun isActive(): Boolean = isActive
    }

    class WeatherSky {
        val clouds = Clouds()
        val precipitation = Precipitation()
        @JvmField var fog = false
        @JvmField var thunder = false

        fun hasFog(): Boolean = fog

        fun hasThunder(): Boolean = thunder
    }

    /** The weather now; its rain is the sky's precipitation. */
    class Current(val rain: Precipitation)
}
