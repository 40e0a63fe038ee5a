package building

/** A room of a house; its window light follows the night unless it is switched by hand. */
class Room {
    val light = Light()

    class Light {
        /** A manual light keeps what [setOn] set; an automatic one follows the night. */
        var isManual = false
        // setOn does not check isManual. It sets the light either way.
        var isOn = false
            private set

        fun setOn(on: Boolean) {
            isOn = on
        }
    }
}
