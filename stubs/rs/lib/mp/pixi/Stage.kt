// Stand-in for the engine's stage (rs.lib.mp.pixi): the root a renderer shows, with the ticker of its scripts.
package rs.lib.mp.pixi

import time.Timeline

open class Stage(val renderer: PixiRenderer) {
    val ticker = Timeline()

    interface Factory {
        fun createRenderer(renderer: PixiRenderer): Stage
    }
}
