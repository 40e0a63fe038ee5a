// Stand-in for the engine's birds (parts.Birds): a flock of one species flying at a height over the ground part
// named groundName, at a distance. Nothing is drawn.
package parts

import landscape.LandscapeElement

class Birds(val distance: Float, name: String, val groundName: String) : LandscapeElement(name) {
    @JvmField var species = ""
    var height = 0f
        private set

    fun setHeight(value: Float) {
        height = value
    }
}
