// Stand-in for the engine's renderer (rs.lib.mp.pixi): nothing is drawn.
package rs.lib.mp.pixi

open class PixiRenderer
