// Stand-in for the engine's sky of a landscape (landscape): its colour, and the signal of its changes (the host
// dispatches it when the sky or the wind in it changes).
package landscape

import rs.core.event.Signal

class Sky {
    val onChange = Signal()
    @JvmField var color = 0

    fun setColor(value: Int) {
        color = value
        onChange.dispatch()
    }
}
