// Stand-in for the engine's water kind (water.WaterKind): what body of water a water part shows.
package water

enum class WaterKind {
    POND
}
