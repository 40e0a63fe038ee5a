package holiday

import landscape.LandscapeElement

/**
 * The decorated New Year tree in the yard at [distance]: shown in winter only. Its lights run
 * along the branches from the start x to the end x on screen.
 */
class NewYearTree(distance: Float, name: String, parentId: String?) : LandscapeElement(name) {
    var scale: Float
        get() = container.scale
        set(value) {
            // Scales the container, so everything the tree holds scales with it.
            container.scale = value
        }
    var startX = 0f
        /**
         * Changed only through setStartX.
         */
        private set
    var endX = 0f
        /**
         * Changed only through setEndX.
         */
        private set
    /**
     * One lambda, so doDetach removes the listener doAfterAttach added.
     */
    private val onSeasonChange: (Any?) -> Unit = { update() }

    init {
        // The depth the element is placed at.
        setZ(distance)
        setParentId(parentId)
    }

    fun setScreenX(x: Float) {
        container.x = x
    }

    fun setScreenY(y: Float) {
        container.y = y
    }

    fun setStartX(x: Float) {
        startX = x
    }

    fun setEndX(x: Float) {
        endX = x
    }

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
