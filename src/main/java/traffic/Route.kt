/*
 * A named route, given as an ordered list of 2D points.
 */
package traffic

import geom.Vector2

class Route(val name: String, val points: List<Vector2>)
