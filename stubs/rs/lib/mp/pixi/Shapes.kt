// Stand-in for the engine's vector shapes (rs.lib.mp.pixi): Line, LineShape, Polyline, Circle, Convex and Path keep
// their colour, thickness, points, UVs and texture; Path measures its length. Nothing is drawn.
package rs.lib.mp.pixi

import geom.Vector2
import math.Color

abstract class Shape : DisplayObject() {
    var color = 0
        private set
    var thickness = 1f
        private set

    fun setColor(value: Int) {
        color = value
    }

    fun setThickness(value: Float) {
        thickness = value
    }
}

open class Line : Shape() {
    var start = Vector2()
        private set
    var end = Vector2()
        private set

    fun setStart(p: Vector2) {
        start = p
    }

    fun setEnd(p: Vector2) {
        end = p
    }

    fun setLineWidth(value: Float) {
        setThickness(value)
    }
}

class LineShape : Line()

class Polyline : Shape() {
    var points: Array<Vector2> = emptyArray()
        private set
    var colors: Array<Color> = emptyArray()
        private set

    fun setPoints(value: Array<Vector2>) {
        points = value
    }

    fun setColors(value: Array<Color>) {
        colors = value
    }
}

class Circle : Shape() {
    var radius = 0f
}

class Convex : Shape() {
    private var points: Array<Vector2> = emptyArray()
    var uvs: Array<Vector2> = emptyArray()
        private set
    var texture: Texture? = null
        private set

    fun getPoints(): Array<Vector2> = points

    fun setPoints(value: Array<Vector2>) {
        points = value
    }

    fun setUvs(value: Array<Vector2>) {
        uvs = value
    }

    fun setTexture(value: Texture?) {
        texture = value
    }
}

/** A stroked path through its points; [closed] joins the last point to the first. */
class Path(val closed: Boolean = false) : Shape() {
    private var points: Array<Vector2> = emptyArray()
    var segments = 1
        private set
    var texture: Texture? = null
        private set

    fun getPoints(): Array<Vector2> = points

    fun setPoints(value: Array<Vector2>) {
        points = value
    }

    fun setSegments(value: Int) {
        segments = value
    }

    fun setTexture(value: Texture?) {
        texture = value
    }

    fun getLength(): Float {
        var length = 0f
        for (i in 1 until points.size) length += points[i].minus(points[i - 1]).length()
        if (closed && points.size > 2) length += points[0].minus(points[points.size - 1]).length()
        return length
    }
}
