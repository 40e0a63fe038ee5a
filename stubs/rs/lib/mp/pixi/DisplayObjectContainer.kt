// Stand-in for the engine's other name of the display container (rs.lib.mp.pixi.DisplayObjectContainer).
package rs.lib.mp.pixi

typealias DisplayObjectContainer = Container
