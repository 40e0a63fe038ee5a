// Stand-in for the engine's light source (light): the direction the landscape's main light (sun or moon) comes
// from, as an angle in degrees.
package light

class LightSource {
    @JvmField var angle = 0f

    fun setAngle(value: Float) {
        angle = value
    }
}
