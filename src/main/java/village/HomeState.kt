package village

import app.landscape.script.DrinkController

/**
 * The state of grandma's yard that the cat reads: the milk bowl by the door (out or not, fresh or
 * drunk empty), and where it stands.
 */
class HomeState(private val bowl: DrinkController) {

    class Layout {
        /** The bowl's place from the door node: x, z. */
        fun getBowlPosition(): FloatArray = DrinkController.DRINK_OFFSET.data
    }

    /** The bowl is out and still full, as grandma put it down. */
    fun hasFreshMilk(): Boolean = bowl.isReady && bowl.level >= DrinkController.FULL

    fun isBowlVisible(): Boolean = bowl.isOut()

    fun isBowlEmpty(): Boolean = !bowl.hasMilk()

    companion object {
        private val layout = Layout()

        fun getLayout(): Layout = layout
    }
}
