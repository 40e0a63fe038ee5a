// Stand-in for the engine's traffic route (traffic.Route): a named way for a vehicle, as world (x, z) points.
package traffic

import geom.Vector2

class Route(val name: String, val points: List<Vector2>)
