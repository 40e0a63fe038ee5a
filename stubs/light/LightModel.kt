// Stand-in for the engine's light model (light): the colour of the light per kind of lit thing ("ground", ...;
// white when not set) and the haze that far things fade into; applyLight shades a colour transform with them.
package light

class LightModel {
    val colors = HashMap<String, Int>()
    @JvmField var hazeColor = 0xFFFFFF
    /** Distance in metres at which things are fully hazed; 0 for no haze. */
    @JvmField var hazeDistance = 0f
}

/**
 * Shades [ct] (8 floats: r, g, b, a multipliers, then r, g, b, a offsets) in place: the rgb multipliers take the
 * light colour of [kind], then a share of distanceMeters / hazeDistance of them is moved to the haze colour.
 */
fun LightModel.applyLight(ct: FloatArray, distanceMeters: Float, kind: String) {
    val light = colors[kind] ?: 0xFFFFFF
    val haze = if (hazeDistance > 0f) (distanceMeters / hazeDistance).coerceIn(0f, 1f) else 0f
    for (i in 0 until 3) {
        val shift = 16 - 8 * i
        ct[i] *= ((light shr shift) and 0xFF) / 255f * (1f - haze)
        ct[4 + i] = ct[4 + i] * (1f - haze) + ((hazeColor shr shift) and 0xFF) / 255f * haze
    }
}
