// Stand-in for the engine's rectangle (rs.lib.mp.pixi): x, y, width and height.
package rs.lib.mp.pixi

class Rectangle(var x: Float, var y: Float, var width: Float, var height: Float)
