// Stand-in for the engine's balloons (balloon.Balloons): hot-air balloons that rise from the ground part named
// groundName up to a maximum height. Nothing is drawn.
package balloon

import landscape.LandscapeElement

class Balloons(name: String, val groundName: String) : LandscapeElement(name) {
    var maxHeight = 0f
        private set

    fun setMaxHeight(value: Float) {
        maxHeight = value
    }
}
