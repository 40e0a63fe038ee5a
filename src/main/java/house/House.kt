package house

import building.Room
import landscape.LandscapeElement

/**
 * The village house at [distance], placed on screen by its x and y; its rooms light their windows
 * at night.
 */
class House(distance: Float) : LandscapeElement("house") {
    private val rooms = List(ROOM_COUNT) { Room() }
    /**
     * One lambda, so doDetach removes the listener doAfterAttach added.
     */
    private val onSkyChange: (Any?) -> Unit = { updateLights() }

    init {
        setZ(distance)
    }

    fun setScreenX(x: Float) {
        container.x = x
    }

    fun setScreenY(y: Float) {
        container.y = y
    }

    fun getRooms(): List<Room> = rooms

    override fun doAfterAttach() {
        landscape.context.sky.onChange.addListener(onSkyChange)
        // Sets the lights at attach rather than waiting for the first sky change.
        updateLights()
    }

    override fun doDetach() {
        landscape.context.sky.onChange.remove(onSkyChange)
    }

    private fun updateLights() {
        val night = landscape.context.sunState.isNight()
        for (room in rooms) {
            // A light switched by hand keeps its state; the others follow night and day.
            if (!room.light.isManual) room.light.setOn(night)
        }
    }

    companion object {
        /**
         * Fixes the size of the list getRooms returns.
         */
        const val ROOM_COUNT = 4
    }
}
