// Stand-in for the engine's ground strip (parts.GroundStrip): the ground picture between a near and a far depth,
// flat or in perspective. No art ships, so nothing is drawn.
package parts

import landscape.LandscapeElement

class GroundStrip(name: String, val near: Float, val far: Float) : LandscapeElement(name) {
    @JvmField var isFlat = false
}
