// Stand-in for the engine's foreground (parts.Foreground): plants strewn in front of the scene along x from the
// range start to the range end, one every step with the given density, from one texture. Nothing is drawn.
package parts

import landscape.LandscapeElement

class Foreground(name: String) : LandscapeElement(name) {
    @JvmField var texturePath = ""
    var density = 1f
        private set
    var step = 0f
        private set
    var rangeStart = 0f
        private set
    var rangeEnd = 0f
        private set

    fun setDensity(value: Float) {
        density = value
    }

    fun setStep(value: Float) {
        step = value
    }

    fun setRangeStart(value: Float) {
        rangeStart = value
    }

    fun setRangeEnd(value: Float) {
        rangeEnd = value
    }
}
