/*
 * Plays one named animation, queued in onActivate, with motion stopped and the view hidden;
 * initAnimations plans nothing more. For "sleigh/idle" the head uses forward random variations and
 * reweighted head animations.
 */
package app.grandpa

import animations.HumanAnimations
import app.landscape.head.HeadActor
import app.animal.task.AnimationAction
import util.RandomUtil
import actors.Actor

class GrandpaSingleAnimation(actor: Actor, private val animation: String, flags: Int) :
  GrandpaBaseScene("grandpa_single_animation", actor, flags) {

  private val animations = arrayOf("sleigh/idle")

  override fun initAnimations() {
    // nothing to plan, the animation is queued in onActivate
  }

  override fun getHeadWeight(headAnim: String): Float {
    return if (animation == animations[0])
      // For "sleigh/idle", the second listed head animation and "head" get a random weight from 7
      // to 14, and every other head animation gets 1.
      if (headAnim != (HumanAnimations.getHeadAnimations()[1]) && headAnim != "head") 1f else RandomUtil.range(7f, 14f)
    else
      super.getHeadWeight(headAnim)
  }

  override fun onActivate() {
    enqueueCommand(AnimationAction(animation, false, true))
    if (animation == animations[0])
      head.setHeadVariation(HeadActor.HeadVariation.RANDOM_FORWARD)
    stopMotion()
    view.setVisible(false)
    super.onActivate()
  }
}
