// Stand-in for the engine's renderer (rs.lib.mp.pixi): nothing is drawn; it keeps the ticker of its frames (the engine's
// main ticker) and the debug overlay it would draw on top.
package rs.lib.mp.pixi

import debug.DebugOverlay
import time.Timeline

open class PixiRenderer {
    val ticker: Timeline
        get() = Timeline.main
    private val debugOverlay = DebugOverlay()

    fun debugOverlay(): DebugOverlay = debugOverlay
}
