package app.grandpa

import app.mood.Mood
import app.animal.task.ActionTask
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import actors.Actor

/**
 * ## Behavior Type
 *
 * Activity script.
 *
 * ## Activity Type
 *
 * Stationary / Animated activity.
 *
 * ## Actor Placement / Movement
 *
 * Unless flag 1 is set, the actor leaves home and moves to path
 * point 3 and then 18; otherwise he is placed at path point 18.
 * For the "jump" request he is placed next to path point 18 in the
 * middle of the last manoeuvre.
 *
 * ## Sequential Flow / State Transitions
 *
 * After a preset time (180 seconds),
 * switches to ending actions...
 * 1. `SkateAction(1)`
 * 2. Leaves activity scene by MoveAction.
 * 3. Enters the house with HomeInState.
 * 4. Current activity finished with FinishAction.
 *
 * Until then randomly performs skating manoeuvres.
 *
 * ## Notes
 *
 * - The actor appears in ice skating activities.
 * - Their appearance shape becomes different:
 * sport2 (Grandpa-skates)
 *
 * @param actor Actor that plays the scene.
 *
 */
class GrandpaIceSkating(actor: Actor, private val mood: Mood, flags: Int = 0) :
  GrandpaBaseScene("grandpa_ice_skating", actor, flags) {
  private var lastManoeuvre = false
  private var requestedAnim: String? = null

  private val skatingAnims = arrayOf("skates/start", "skates/finish", "skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")

  init {
    host.setOutfit("sport2")
  }


  override fun setAction(v: ActionTask) {
    spine.setUseCulling(true)
    super.setAction(v)
  }

  fun setRequestedAnim(name: String?) {
    this.requestedAnim = name
  }


  override fun initAnimations() {
    // Once a skating manoeuvre has been flagged or 180 s have passed, the finish animation plays
    // and he walks home, ending the scene.
    if (lastManoeuvre || elapsedSeconds > 180f) {
      enqueueCommand(SkateAction(1))
      enqueueCommand(MoveAction(2, MoveAction.MoveType.MOVE))
      enqueueCommand(NoOpAction())
      enqueueCommand(HomeInState())
      enqueueCommand(FinishAction())
    } else {
      // nextInt(2, 6) yields 2..5: skating, skating2, toe_loop or lastochka; start and finish are
      // never drawn here.
      enqueueCommand(SkateAction(random.nextInt(2, 6)))
    }
  }

  override fun onActivate() {
    // The "jump" request skips walking and queued actions: he is reset to setup pose with the
    // skates skin, locked, and shown 80 and 50 units off point 18.
    if (requestedAnim == "jump") {
      super.onActivate()
      trackManager.stopAll()
      spine.skeleton.setSkin("sport2")
      spine.skeleton.setToSetupPose()
      host.setLocked(true)
      val p = this.pathGrid.getNode(18).getPosition()
      view.setWorldX(p.coords[0] + 80f)
      view.setWorldZ(p.coords[1] + 50f)
      val trackEntry = trackManager.play(0, skatingAnims[5], false)
      spine.setUseCulling(false)
      direction = 1
      checkNotNull(trackEntry)
      val midManoeuvreTime = 220 / 30f
      // 220/30 ≈ 7.33 s into lastochka, so he appears mid-manoeuvre.
      trackEntry.trackTime = midManoeuvreTime
      // The requested manoeuvre is the flagged one: the scene ends after it.
      lastManoeuvre = true
      return
    }
    if (this.hasFlag(1)) {
      spawnWithOffset(18)
    } else {
      exitHome()
      enqueueCommand(MoveAction(3, MoveAction.MoveType.MOVE))
      enqueueCommand(MoveAction(18, MoveAction.MoveType.MOVE))
    }
    // Index 0 is "skates/start", played once he reaches the rink.
    enqueueCommand(SkateAction(0))
    super.onActivate()
  }

  inner class SkateAction(index: Int) : ActionTask() {
    private val index = index
    private val label: String = "action($index)"
    override fun identifier(): String = label

    override fun update(dt: Float) {
      after(0, dt)
    }

    override fun onEnd() {
      // The animation is set only when the action ends, after which culling stays off so the
      // moving actor is not clipped.
      this@GrandpaIceSkating.trackManager.play(0, skatingAnims[index], false)
      this@GrandpaIceSkating.spine.setUseCulling(false)
      this@GrandpaIceSkating.direction = 1
    }
  }
}
