package garland

import landscape.LandscapeElement

/** The New Year garland on the house: shown in winter only. */
class Garland(name: String) : LandscapeElement(name) {
    /**
     * One lambda, so doDetach removes the listener doAfterAttach added.
     */
    private val onSeasonChange: (Any?) -> Unit = { update() }

    override fun doAfterAttach() {
        landscape.context.onChange.addListener(onSeasonChange)
        update()
    }

    override fun doDetach() {
        landscape.context.onChange.remove(onSeasonChange)
    }

    private fun update() {
        // Checked on every context change, not only season changes.
        setVisible(view.model.season.value == "winter")
    }
}
