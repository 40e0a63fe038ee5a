// Stand-in for the engine's static item (parts.StaticItem): a still picture of the landscape's art, by name, at a
// depth; it may lie flat on the ground or behind everything. No art ships, so nothing is drawn.
package parts

import landscape.LandscapeElement

class StaticItem(name: String, distance: Float) : LandscapeElement(name) {
    @JvmField var isGround = false
    var isBackground = false
        private set

    init {
        setZ(distance)
    }

    fun setBackground(value: Boolean) {
        isBackground = value
    }
}
