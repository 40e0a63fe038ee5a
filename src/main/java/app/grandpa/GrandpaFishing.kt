/*
 * Runs one fishing session: the actor walks to path point 18, or is placed there, and then
 * repeatedly picks idle, sleep, junk or catch rounds until the exit sequence. initAnimations
 * chooses each round from the state markers "fishing", "fishing_sleep" and "fishing_success" on
 * the shared actionQueue. The inner action classes push or remove those markers and set fish, junk
 * and glare attachments. setAction hides all of these again before every new action. The event
 * listener is added in doInit and removed in doFinish, and it answers cat requests while the actor
 * sleeps.
 */
package app.grandpa

import app.cat.behavior.FishingCatBehavior
import color.ColorMath
import color.Easing
import util.Settings
import app.event.ActionQueue.Action
import app.event.ActionQueue.IEventListener
import math.Color
import math.MathUtil
import app.landscape.script.ActorScript.ActionState
import app.animal.task.ActionTask
import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.NoOpAction
import actors.Actor
import kotlin.random.Random

/**
 * ## Behavior Type
 *
 * Stationary activity script.
 *
 * ## Actor Placement / Movement
 *
 * Unless flag 1 is set or a golden fish is expected, the actor leaves
 * home and adds two move actions to move to path index 3 first and
 * then 18 to initiate fishing.
 * Otherwise he is placed at path point 18 directly.
 *
 * ## Sequential Flow / State Transitions
 *
 * The actor randomly idles, falls asleep, fails (pulls out junk)
 * or succeeds (catches a fish).
 * After 180 seconds, the actor stops fishing, leaves
 * the fishing spot (MoveAction(2)) and goes home.
 *
 * ## Audio Behavior
 *
 * Snores while sleeping.
 *
 * ## External Scripts / Reused Components
 *
 * Answers interaction requests of [FishingCatBehavior] while sleeping
 * (see [onEvent]).
 *
 * ## Notes
 *
 * A golden fish is caught once when [fishKind] is "goldenFish".
 *
 * @param actor Actor that plays the scene.
 *
 */
class GrandpaFishing(actor: Actor, flags: Int) :
  GrandpaBaseScene("grandpa_fishing", actor, flags), IEventListener<Action> {
  /**
   * Read in onActivate and FishingSuccessAction.onEnd. "goldenFish" places the actor at point 18
   * directly, starts with a catch instead of StartFishingAction, and forces the first catch to be
   * "gold_fish".
   */
  var fishKind: String? = null

  /**
   * Set on the first forced golden catch, so later catches fall back to a random pick even when
   * fishKind stays "goldenFish".
   */
  private var goldenCaught = false
  /**
   * Set true in onEvent and cleared in initAnimations once the extra sleep round is queued.
   */
  private var interactionPending = false
  /**
   * Mirrors the last value passed to applyFishAlpha.
   */
  private var fishAlpha = 1f

  /**
   * Alpha to junk slots like garbage are assumed to all be the same.
   */
  private var junkAlpha = 1f
  /**
   * Attachment name of the latest catch; it stays empty until the first catch.
   * FishingSuccessAction.update checks it against "gold_fish" on every frame.
   */
  private var currentFish: String = ""

  /**
   * Fish, junk and glare are hidden before the base call, so an item from the previous catch or
   * fail never shows in the next action.
   */
  override fun setAction(v: ActionTask) {
    applyFishAlpha(0f)
    applyJunkAlpha(0f)
    spine.setAttachment("glare", "")
    spine.setAttachment("glare_in_bucket", "")
    super.setAction(v)
  }

  override fun canMoveHead(baseAnim: String): Boolean {
    return false
  }

  /**
   * Any animation blends into "fishing_start" over 0.9 s, and "fishing_finish" blends into
   * "walk_normal" over 0.9 s. "fishing_fail" starts with no blend. All other pairs use the base
   * duration.
   */
  override fun getTransitionDuration(cur: String, next: String): Float {
    if (next == "fishing_start") return 0.9f
    if (cur == "fishing_finish" && next == "walk_normal") return 0.9f
    if (next == "fishing_fail") return 0f
    return super.getTransitionDuration(cur, next)
  }

  override val actorScale: Float get() {
    return Settings.getUiScale()
  }

  override fun doFinish() {
    super.doFinish()
    // Pairs with the addListener call in doInit.
    actionQueue.removeListener(this)
  }

  /**
   * After 180 seconds the actor goes home, otherwise the next outcome
   * is picked; every check draws a new random number.
   */
  override fun initAnimations() {
    if (elapsedSeconds > 180f) {
      // Drops the "fishing" marker pushed in onActivate before the exit sequence is queued. The
      // return keeps any outcome from being queued after the exit.
      actionQueue.remove("fishing")
      queueFishingActions()
      return
    }
    // The "fishing_sleep" marker is pushed by startSleep and removed by endSleep, and it marks the
    // asleep phase.
    if (actionQueue.contains("fishing_sleep")) {
      // While asleep, a pending cat interaction keeps him sleeping one more round; otherwise he stays
      // asleep with probability 0.8 and wakes with 0.2, then falls through to pick a new outcome
      // in the same call.
      if (interactionPending || Random.nextFloat() < 0.8f) {
        interactionPending = false
        enqueueCommand(SleepIdleAction())
        return
      }
      endSleep()
    }
    // When awake, each call gives: idle 0.7, sleep 0.3×0.4 = 0.12, cola fail 0.3×0.6×0.3 ≈ 0.016,
    // plain fail 0.3×0.6×0.7 ≈ 0.038, catch 0.3×0.6×0.7 = 0.126; together these sum to 1.
    if (Random.nextFloat() < 0.7f) {
      enqueueCommand(AnimationAction("fishing_idle"))
      return
    }
    if (Random.nextFloat() < 0.4f) {
      startSleep()
      return
    }
    if (Random.nextFloat() < 0.3f) {
      if (Random.nextFloat() < 0.3f) {
        enqueueCommand(FishingFailAction("fishing_fail_cola"))
      } else {
        enqueueCommand(FishingFailAction("fishing_fail"))
      }
    } else {
      enqueueCommand(FishingSuccessAction())
    }
  }

  override fun onActivate() {
    // The "fishing" marker is pushed before any movement command is queued.
    actionQueue.push(ActionState("fishing"))
    if (hasFlag(1) || fishKind == "goldenFish") {
      spawnWithOffset(18)
    } else {
      exitHome()
      enqueueCommand(MoveAction(3, MoveAction.MoveType.MOVE))
      enqueueCommand(MoveAction(18, MoveAction.MoveType.MOVE))
    }
    if (fishKind == "goldenFish") {
      enqueueCommand(FishingSuccessAction())
    } else {
      enqueueCommand(StartFishingAction())
    }
  }

  override fun doInit() {
    super.doInit()
    actionQueue.addListener("interaction_request", this)
  }

  /**
   * Answers only requests whose source is a FishingCatBehavior. checkNotNull and check throw
   * IllegalStateException if the source is null or the actor is not asleep. The response carries
   * this scene as its source and the value 1.
   */
  override fun onEvent(event: Action) {
    if (event.name == "interaction_request") {
      val target = checkNotNull(event.source)
      if (target is FishingCatBehavior) {
        interactionPending = true
        check(actionQueue.contains("fishing_sleep"))
        actionQueue.push(Action("interaction_response", this, 1))
      }
    }
  }

  /**
   * Exit order: finish animation, walk to path point 2, no-op, enter home, finish.
   */
  private fun queueFishingActions() {
    enqueueCommand(StopFishingAction())
    enqueueCommand(MoveAction(2, MoveAction.MoveType.MOVE))
    enqueueCommand(NoOpAction())
    enqueueCommand(HomeInState())
    enqueueCommand(FinishAction())
  }

  private fun endSleep() {
    actionQueue.remove("fishing_sleep")
    playAnimation("fishing_sleep_end")
  }

  private fun startSleep() {
    actionQueue.push(ActionState("fishing_sleep"))
    playAnimation("fishing_sleep_start")
  }

  private fun applyFishAlpha(alpha: Float) {
    fishAlpha = alpha
    // Writes the alpha into the fourth of eight transform values; the first three are 1 and the
    // last four are 0.
    spine.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
  }

  private fun applyJunkAlpha(alpha: Float) {
    junkAlpha = alpha
    // The same transform goes to every slot in junkSlots ("garbage", "garbage2").
    for (slot in junkSlots) {
      spine.setSlotColorTransform(slot, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
    }
  }

  inner class StartFishingAction : AnimationAction("fishing_start") {
    override fun identifier(): String = "startFishing"

    override fun onEnd() {
      this@GrandpaFishing.direction = 2
      super.onEnd()
    }
  }

  inner class StopFishingAction : AnimationAction("fishing_finish") {
    override fun identifier(): String = "stopFishing"

    /**
     * Turns the actor to direction 1 while the finish animation plays; onEnd restores direction 2,
     * the value set in init.
     */
    override fun update(dt: Float) {
      after(0, dt) { this@GrandpaFishing.direction = 1 }
    }

    override fun onEnd() {
      this@GrandpaFishing.direction = 2
      super.onEnd()
    }
  }

  inner class SleepIdleAction : AnimationAction("fishing_sleep_idle") {
    override fun identifier(): String = "fishing_sleep_idle"

    override fun onEnd() {
      // The snore sound is loaded each time a sleep-idle round ends.
      this@GrandpaFishing.soundPlayer.loadSound("snore.ogg")
      super.onEnd()
    }
  }

  inner class FishingSuccessAction : ActionTask() {
    override fun identifier(): String = "fishingSuccess"

    override fun onStart() {
      super.onStart()
      // Clears the marker from any previous catch; onEnd pushes a fresh one.
      this@GrandpaFishing.actionQueue.remove("fishing_success")
    }

    override fun update(dt: Float) {
      // Only a "gold_fish" catch gets per-frame colors. Because fishTypes contains "gold_fish", a
      // random pick can also take this branch without fishKind set.
      if (this@GrandpaFishing.currentFish == "gold_fish") {
        // These are 9.77 s and 14.97 s of track time on track 0.
        val startGlare = 293 / 30f
        val readyBucket = 449 / 30f
        val track = checkNotNull(this@GrandpaFishing.spineActor.getTrackEntries()[0])
        val visibleP = Easing.fadeIn(this@GrandpaFishing.elapsedSeconds, 60f, 0.5f)

        val lightColor = ColorMath.copy(this@GrandpaFishing.spine.requestColorTransform())
        this@GrandpaFishing.landscapeView.colorSource.computeColorTransform(
          lightColor, this@GrandpaFishing.view.getDistanceMeters(), "light"
        )
        val fishColor = ColorMath.multiply(lightColor, Color(1f, 1f, 1f, visibleP))
        val trackTime = track.trackTime
        // Before 9.77 s the glare follows the fish at 75% of its alpha. After that, the glare
        // moves to the bucket slot and its alpha is scaled by the normalized track time.
        if (trackTime < startGlare) {
          // the fish is still on the hook
          val glareColor = ColorMath.multiply(fishColor, Color(1f, 1f, 1f, 0.75f))
          this@GrandpaFishing.spine.setSlotColorTransform("fish", fishColor, true)
          this@GrandpaFishing.spine.setSlotColorTransform("glare", glareColor, true)
          this@GrandpaFishing.spine.setSlotColorTransform("glare_in_bucket", ColorMath.alphaTransform(0f))
          this@GrandpaFishing.spine.setSlotColorTransform("fish_in_bucket", ColorMath.alphaTransform(-1f))
        } else {
          // the fish is in the bucket
          val fade = MathUtil.normalize(trackTime, track.trackDuration, startGlare)
          val glareColor = ColorMath.multiply(fishColor, Color(1f, 1f, 1f, fade * 0.75f))
          this@GrandpaFishing.spine.setSlotColorTransform("fish_in_bucket", fishColor, true)
          this@GrandpaFishing.spine.setSlotColorTransform("glare", ColorMath.alphaTransform(0f))
          this@GrandpaFishing.spine.setSlotColorTransform("glare_in_bucket", glareColor, true)
          this@GrandpaFishing.applyFishAlpha(-1f)
        }
        if (!Settings.lowQuality) {
          // golden glow on the actor
          val glowP = MathUtil.smoothStep(192 / 30f, readyBucket, trackTime)
          val currentColor = this@GrandpaFishing.spine.requestColorTransform()
          val glowColor = Color(1f, 0.9f, 0.3f, visibleP * glowP * 0.5f)
          this@GrandpaFishing.landscapeView.colorSource.computeColorTransform(
            currentColor, this@GrandpaFishing.view.getDistanceMeters(), "ground"
          )
          // The sums are written in place into the requested transform, and applyColorTransform
          // then commits them.
          currentColor[0] = currentColor[0] + glowColor.components[0] * glowColor.components[3]
          currentColor[1] = currentColor[1] + glowColor.components[1] * glowColor.components[3]
          currentColor[2] = currentColor[2] + glowColor.components[2] * glowColor.components[3]
          this@GrandpaFishing.spine.applyColorTransform()
        }
      } else {
        // Non-golden catches keep both glare slots and the bucket fish hidden on every frame.
        this@GrandpaFishing.spine.setSlotColorTransform("glare", ColorMath.alphaTransform(0f), true)
        this@GrandpaFishing.spine.setSlotColorTransform("glare_in_bucket", ColorMath.alphaTransform(0f))
        this@GrandpaFishing.spine.setSlotColorTransform("fish_in_bucket", ColorMath.alphaTransform(-1f))
      }
      after(0, dt)
    }

    override fun onEnd() {
      var action: ActionState = ActionState("fishing_success")
      this@GrandpaFishing.actionQueue.push(action)
      // Plays "fishing_success" on track 0 without looping, then picks the fish shown in the
      // "fish" slot.
      var trackEntry = this@GrandpaFishing.trackManager.play(0, "fishing_success", false, false)
      this@GrandpaFishing.currentFish = getFishTypes().random(Random)
      if (this@GrandpaFishing.fishKind == "goldenFish" && !this@GrandpaFishing.goldenCaught) {
        this@GrandpaFishing.currentFish = "gold_fish"
        this@GrandpaFishing.goldenCaught = true
        checkNotNull(trackEntry)
        // A forced golden catch skips the first 110/30 ≈ 3.67 s of the success animation.
        // checkNotNull above throws if play returned no track entry.
        trackEntry.trackTime = 110 / 30f
      }
      this@GrandpaFishing.spine.setAttachment("fish", this@GrandpaFishing.currentFish)
      if (this@GrandpaFishing.currentFish == "gold_fish") {
        this@GrandpaFishing.spine.setAttachment("glare", "fx_0003_glare_1")
        this@GrandpaFishing.spine.setAttachment("glare_in_bucket", "fx_0003_glare_1")
      } else {
        this@GrandpaFishing.spine.setAttachment("glare", "")
        this@GrandpaFishing.spine.setAttachment("glare_in_bucket", "")
      }
      this@GrandpaFishing.applyFishAlpha(1f)
      this@GrandpaFishing.applyFishAlpha(-1f)
    }
  }

  inner class FishingFailAction(name: String) : AnimationAction(name) {
    private val animationName = name
    /**
     * Both fail variants report the same identifier; animationName keeps the constructor argument
     * so onEnd can tell the cola variant apart.
     */
    private val failName = "fishingFail"

    override fun identifier(): String = failName

    override fun onEnd() {
      super.onEnd()
      var junk: String
      if (animationName == "fishing_fail_cola") {
        junk = "cola"
      } else {
        // The plain failure draws from the junk list, which itself may yield "cola".
        junk = getJunkKinds().random(Random)
      }
      // Both junk slots get the same item, which matches the single shared junkAlpha.
      for (slot in getJunkSlots()) {
        this@GrandpaFishing.spine.setAttachment(slot, junk)
      }
      this@GrandpaFishing.applyJunkAlpha(1f)
      this@GrandpaFishing.applyJunkAlpha(-1f)
    }
  }

  companion object {
    private val junkSlots = listOf("garbage", "garbage2")
    private val junkKinds = listOf("banka", "boot", "cola")
    private val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

    fun getFishTypes(): List<String> {
      return fishTypes
    }

    fun getJunkKinds(): List<String> {
      return junkKinds
    }

    fun getJunkSlots(): List<String> {
      return junkSlots
    }
  }

  init {
    // The scene starts facing direction 2 with the "fisherman" role and a walking gait.
    direction = 2
    this.host.setRole("fisherman")
    actor.setGait("walk")
  }
}
