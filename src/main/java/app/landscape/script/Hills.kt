package app.landscape.script

import landscape.LandscapeElement

/** The nearest hill, behind the pasture, at [distance]. */
class FirstHill(distance: Float) : LandscapeElement("hill1") {
    init {
        // The distance becomes the element's z depth.
        setZ(distance)
    }
}

/** The second hill, behind the first, at [distance]. */
class SecondHill(distance: Float) : LandscapeElement("hill2") {
    init {
        setZ(distance)
    }
}
