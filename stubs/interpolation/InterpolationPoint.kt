// Stand-in for the engine's interpolation point (interpolation.InterpolationPoint): one (x, y) knot of an Interpolator.
package interpolation

class InterpolationPoint(val x: Float, val y: Float)
