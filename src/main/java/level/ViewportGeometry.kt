package level

/**
 * Fixed geometry of the village view: where its walk paths leave the picture on the right (the
 * x of the backyard path's right end, nav node 31).
 */
object ViewportGeometry {
    private const val RIGHT_EDGE = 1250f

    fun rightEdge(): Float = RIGHT_EDGE
}
