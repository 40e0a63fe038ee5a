// Stand-in for the engine's Spine skeleton (rs.lib.mp.spine): keeps the skin, the attachment of each slot and the
// bones that are asked for; setToSetupPose resets the bones. Nothing is drawn.
package rs.lib.mp.spine

class SpineSkeleton {
    class Bone(val name: String) {
        var x = 0f
        var y = 0f
        /** The placeholder root motion the playing clip adds (SpineObject). */
        var motion = 0f
        private var scaleX = 1f
        private var scaleY = 1f

        val scale: Float
            get() = scaleX
        val worldX: Float
            get() = x
        val worldY: Float
            get() = y + motion

        fun setScaleX(value: Float) {
            scaleX = value
        }

        fun setScaleY(value: Float) {
            scaleY = value
        }
    }

    var skin: String? = null
        private set
    val attachments = HashMap<String, String?>()
    private val bones = HashMap<String, Bone>()

    fun setSkin(name: String?) {
        skin = name
    }

    fun setToSetupPose() {
        bones.clear()
    }

    fun setAttachment(slot: String, name: String?) {
        attachments[slot] = name
    }

    /** Every bone counts as present: a bone asked for is made at the setup pose and kept. */
    fun findBone(name: String): Bone? = bones.getOrPut(name) { Bone(name) }
}
