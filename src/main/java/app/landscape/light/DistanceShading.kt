package app.landscape.light

import light.LightModel
import light.applyLight

/**
 * Shades a character's 8-float colour transform in place by the scene light on the ground it stands
 * on and the haze of its distance from the camera.
 */
fun applyDistanceToColorTransform(light: LightModel, colorTransform: FloatArray, distanceMeters: Float) {
    // distanceMeters drives the haze; "ground" names the light the character stands in.
    light.applyLight(colorTransform, distanceMeters, "ground")
}
