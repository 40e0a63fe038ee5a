// Stand-in for the engine's debug overlay (debug.DebugOverlay): the display container a renderer draws on top of
// everything for debug shapes. Nothing is drawn.
package debug

import rs.lib.mp.pixi.Container

class DebugOverlay : Container()
