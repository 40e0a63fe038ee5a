// Stand-in for the engine's stage (rs.lib.mp.pixi): the root of the display tree a renderer shows, with the ticker
// of its scripts and its size in pixels.
package rs.lib.mp.pixi

import time.Timeline

open class Stage(val renderer: PixiRenderer) : Container() {
    val ticker = Timeline.main
    private var width = 0f
    private var height = 0f

    override val stage: Stage
        get() = this

    fun getWidth(): Float = width

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    interface Factory {
        fun createRenderer(renderer: PixiRenderer): Stage
    }
}
