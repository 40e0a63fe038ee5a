// Stand-in for the engine's ocean landscape part (landscape.ocean.OceanPart): how rough the sea is for a wind.
package landscape.ocean

import kotlin.math.abs

object OceanPart {
    /** Wave intensity 0..1 for a signed wind speed in m/s: calm at 0, full from 15 m/s on. */
    fun waveIntensity(windSpeed: Float): Float = (abs(windSpeed) / 15f).coerceIn(0f, 1f)
}
