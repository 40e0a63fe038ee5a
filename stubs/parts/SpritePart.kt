// Stand-in for the engine's sprite part (parts.SpritePart): one picture of the landscape's art, by name, at a
// distance (its depth). No art ships, so nothing is drawn.
package parts

import landscape.LandscapeElement

class SpritePart(name: String, distance: Float) : LandscapeElement(name) {
    @JvmField var isHill = false

    init {
        setZ(distance)
    }

    fun setDistance(value: Float) {
        setZ(value)
    }
}
