/*
 * Plays a one-shot spine clip on track 0 and moves the actor along one bone's path. The path is
 * scaled so the bone's vertical travel over the clip matches the world distance to a target
 * height. start computes that scale and hooks pre- and post-update listeners that reset and then
 * re-anchor the root bone. update places the actor from the recorded bone position each frame. On
 * completion the listeners are removed, and with flip the actor turns around and gets a horizontal
 * velocity.
 */
package app.animal.task

import util.MathUtils
import geom.ColorTransform
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import actors.SpineAnimationData
import kotlin.math.abs

class ZTransition(
    private val animName: String,
    private val boneName: String,
    private val z: Float,
    private val flip: Boolean
) : ActionTask() {

    private var node: Int = -1
    private var zScale: Float = 0f
    private var startPos: Vector2 = Vector2()
    private var bonePos: Vector2 = Vector2()

    override fun start() {
        script.actor.isVisible = true
        val entry = script.trackManager.playEntry(0, SpineAnimationData(animName, false)) ?: error("Required value was null.")
        startPos = script.actor.worldPositionXZ
        val startImgPos = script.worldToImage(startPos)
        val endWorld = if (node == -1) {
            Vector2(0F, z)
        } else {
            script.pathGrid.getNode(node).position
        }
        val endImgPos = script.worldToImage(endWorld)
        val endBonePos = script.spine.getBonePosition(boneName, entry.trackDuration)
        // The end y is used as a divisor below, so a bone that ends near y 0 is rejected.
        if (!(abs(endBonePos.data[1]) > 1.0E-6f)) throw IllegalStateException("inspect the \"" + boneName + "\" bone position: " + endBonePos)
        // Ratio between the vertical image distance to the target and the bone's travel over the animation
        val startY = script.imageToWorldAt(startImgPos, script.actor.worldZ).values[1]
        // Example: a world y gap of 3, actor scale 0.5 and bone end y 2 give zScale 3.
        zScale = (script.imageToWorldAt(endImgPos, script.actor.worldZ).values[1] - startY) / (script.actor.scale * endBonePos.data[1])
        check(!(zScale.isInfinite() || zScale.isNaN()))
        script.spine.onPreUpdate.addListener<SpineObject> { flipRoot(this, it) }
        script.spine.onPostUpdate.addListener<SpineObject> { alignRoot(this, it) }
    }

    /**
     * Before each spine update the root is reset to a mirrored unit scale at the origin.
     */
    private fun flipRoot(transition: ZTransition, spineObject: SpineObject) {
        val root = transition.script.spine.skeleton.findBone("root") ?: error("Required value was null.")
        root.setScaleX(-1f)
        root.setScaleY(1f)
        transition.script.spine.setBonePosition("root", Vector2())
    }

    /**
     * After each update the tracked bone's world position is stored for update. The root is then
     * scaled by the inverse of the bone's scale and moved by that position negated and scaled,
     * which shifts the drawn skeleton back by the bone's motion.
     */
    private fun alignRoot(transition: ZTransition, spineObject: SpineObject) {
        val bone = transition.script.spine.skeleton.findBone(transition.boneName) ?: error("Required value was null.")
        val scale = 1f / bone.scale
        transition.bonePos = Vector2(bone.worldX, bone.worldY)
        val root = transition.script.spine.skeleton.findBone("root") ?: error("Required value was null.")
        root.setScaleX(-scale)
        root.setScaleY(scale)
        transition.script.spine.setBonePosition("root", transition.bonePos.times(-scale))
    }

    override fun update(delta: Float) {
        val entry = script.spineActor.trackEntries[0] ?: error("Required value was null.")
        if (entry.isComplete) {
            if (flip) {
                script.setDirection(MathUtils.oppositeDirection(script.direction))
                val velocity = script.swipeTracker.getVelocity()
                velocity.values[0] = 0.0F
                velocity.values[1] = 0.0F
                velocity.values[2] = 0.0F
                // The new speed follows the reversed direction's sign and is divided by the
                // tracker's speed factor.
                val speedX = script.speed * MathUtils.directionSign(script.direction) / script.swipeTracker.getSpeedFactor()
                velocity.values[0] = speedX
            }
            finish()
            return
        }
        val spineActor = script.spineActor
        // This is the bone position times the actor scale, with x mirrored by facing, times
        // zScale. startPos holds x and z, so y comes only from the bone.
        val boneOffset = bonePos.times(spineActor.scale).mulEach(Vector2(MathUtils.directionSign(spineActor.direction), 1.0F)).times(zScale)
        val world = ColorTransform(
            startPos.data[0] + boneOffset.data[0],
            boneOffset.data[1],
            startPos.data[1]
        )
        val imageOffset = script.worldToImage(world)
        script.imageToWorld(imageOffset).values.let { script.actor.worldX = it[0]; script.actor.worldY = it[1]; script.actor.worldZ = it[2] }
    }

    override fun finish() {
        // Dispatching the pre-update signal once more resets the root before the listeners are
        // removed.
        script.spine.onPreUpdate.dispatch(script.spine)
        script.spine.onPostUpdate.removeAll()
        script.spine.onPreUpdate.removeAll()
        super.finish()
    }

    override fun describe(): String {
        val desc = if (node == -1) {
            "zTransition(" + animName + ", bone=" + boneName + ", z=" + z + ", flip=" + flip + ")"
        } else {
            "zTransition(" + animName + ", bone=" + boneName + ", node=" + node + ", flip=" + flip + ")"
        }
        return desc
    }
}
