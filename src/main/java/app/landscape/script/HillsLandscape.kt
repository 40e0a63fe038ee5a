/*
 * Builds the hills landscape element with one part for each entry in hillDistances, numbered from
 * 1 in list order. The first two distances become FirstHill and SecondHill parts. Any later
 * distance becomes a SpritePart named by its index and flagged as a hill.
 */
package app.landscape.script

import landscape.LandscapeElement
import parts.SpritePart

class HillsLandscape : LandscapeElement("hills") {
    init {
        var index = 0
        for (distance in hillDistances) {
            index++
            val name = "hill$index"
            if (name == "hill1") {
                this.addPart(FirstHill(distance))
            } else if (name == "hill2") {
                this.addPart(SecondHill(distance))
            } else {
                val hillView = SpritePart(name, distance)
                hillView.setDistance(distance)
                hillView.isHill = true
                this.addPart(hillView)
            }
        }
    }

    companion object {
        /** Depths of the hills behind the village, nearest first. */
        val hillDistances: List<Float> = listOf(2000f, 2600f, 3400f)
    }
}
