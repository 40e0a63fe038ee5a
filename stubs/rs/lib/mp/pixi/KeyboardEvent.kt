// Stand-in for the engine's key event (rs.lib.mp.pixi): an action (0 down, 1 up) and an Android key code.
package rs.lib.mp.pixi

class KeyboardEvent(val action: Int, val keyCode: Int)
