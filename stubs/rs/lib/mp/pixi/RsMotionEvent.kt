// Stand-in for the engine's touch event (rs.lib.mp.pixi): an action (0 down, 1 up, 2 move) at a stage point.
package rs.lib.mp.pixi

class RsMotionEvent(val action: Int, val x: Float, val y: Float)
