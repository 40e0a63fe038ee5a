// Stand-in for the engine's water part (water.BaseWaterPart): a landscape part showing animated water, with an
// optional reflection. On init the subclass creates its sheets (doCreateSheets); once attached, and on every change
// of the landscape context (wind, season), the sheets are updated (updateSheet, updateReflectionSheet). Waves are
// off while the landscape shows the season the water freezes in. Nothing is drawn.
package water

import landscape.LandscapeContext
import landscape.LandscapeElement
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import season.Seasons

abstract class BaseWaterPart(path: String, parentId: String?) : LandscapeElement(path) {
    /** The water: its bounds, its sheet, its reflection sheets and what it reflects. */
    class Water {
        var bounds: Rectangle? = null
            private set
        @JvmField var sheet: WaterSheet? = null
        val reflectionSheets = ArrayList<WaterSheet>()
        var reflectionSource: DisplayObject? = null
            private set

        fun setBounds(value: Rectangle) {
            bounds = value
        }

        fun setSheet(value: WaterSheet) {
            sheet = value
        }

        fun addReflectionSheet(value: WaterSheet) {
            reflectionSheets.add(value)
        }

        fun setReflectionSource(value: DisplayObject) {
            reflectionSource = value
        }
    }

    val water = Water()
    var kind = WaterKind.POND
        private set
    var freezeSeason: Seasons.Season? = null
        private set
    var nearDistance = 0f
        private set
    var farDistance = 0f
        private set
    var reflectionDistance = 0f
        private set
    /** Whether reflections are drawn at all (an engine quality setting). */
    @JvmField var isReflectionEnabled = true
    private val contextListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateSheets()
        }
    }

    init {
        setParentId(parentId)
    }

    val environment: LandscapeContext
        get() = landscape.context

    /** The view scale, which sizes the water. */
    val partScale: Float
        get() = view.getScale()

    fun setKind(value: WaterKind) {
        kind = value
    }

    /** The season in which the water is frozen. */
    fun setSeason(value: Seasons.Season) {
        freezeSeason = value
    }

    fun isWaveDisabled(): Boolean = freezeSeason?.id == environment.model.season.value

    fun setDistanceRange(near: Float, far: Float) {
        nearDistance = near
        farDistance = far
    }

    fun setReflectionDistance(value: Float) {
        reflectionDistance = value
    }

    fun createReflectionSheet(sheet: WaterSheet): WaterSheet = sheet.copy()

    override fun doInit() {
        doCreateSheets()
    }

    override fun doAfterAttach() {
        environment.onChange.addListener(contextListener)
        updateSheets()
    }

    override fun doDetach() {
        environment.onChange.remove(contextListener)
    }

    private fun updateSheets() {
        if (water.sheet != null) updateSheet()
        for (sheet in water.reflectionSheets) updateReflectionSheet(sheet)
    }

    protected abstract fun doCreateSheets()

    protected abstract fun updateSheet()

    protected abstract fun updateReflectionSheet(sheet: WaterSheet)
}
