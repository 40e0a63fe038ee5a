// Stand-in for the engine's camera settings (camera.CameraSettings): where the scene view's camera stands,
// in view pixels; SceneView.setCamera takes them into its projection.
package camera

class CameraSettings {
    /** Horizontal offset of the camera. */
    @JvmField var x = 0f
    /** Screen x of the camera's axis. */
    @JvmField var centerX = 0f
    /** Height of the camera above the ground. */
    @JvmField var y = 0f
    @JvmField var near = 0f
    @JvmField var far = 0f

    fun setX(value: Float) {
        x = value
    }

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun setY(value: Float) {
        y = value
    }

    fun setNear(value: Float) {
        near = value
    }

    fun setFar(value: Float) {
        far = value
    }
}
