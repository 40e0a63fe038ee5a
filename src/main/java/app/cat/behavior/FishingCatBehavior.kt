/*
 * Keeps the cat sitting beside a fisher while a "fishing" action is in the action queue. It
 * listens for fishing events on that queue. After more than 60000 clock units since the last
 * scene, it either requests an interaction or plays a fish-stealing sequence. Events are acted on
 * only after the sit pose is reached and never during a steal. A "fishing_success" event replaces
 * the current state with a looping success animation.
 */
package app.cat.behavior

import actors.Actor
import app.animal.task.AnimationAction
import app.animal.task.FinishAction
import app.landscape.script.ActorScript
import app.village.animal.AnimalScript
import util.MathUtils
import app.event.ActionQueue
import kotlin.random.Random
import pursuit.PursuitAction
import rs.core.p
import util.Clock

/**
 * Cat fishing; reacts to fishing events from the action queue.
 */
class FishingCatBehavior(actor: Actor) : CatBehavior(actor), ActionQueue.EventListener {
	/**
	 * Set by a callback queued after the sit pose change, so events that arrive before the cat
	 * sits are ignored.
	 */
	private var interactionOpen = false
	/**
	 * True for the length of the steal sequence so that no event can interrupt it.
	 */
	private var interacting = false
	/**
	 * Reset before each request; tryInteraction treats 1 as an accepted interaction.
	 */
	private var interactionResult = 0
	private var pendingBehavior: ActorScript? = null

	init {
		hideOnExit = false
	}

	override fun initAnimations() {
		if (!actionQueue.contains("fishing")) {
			finishFishing()
		} else if (actionQueue.contains("fishing_sleep") && Clock.now() - worldModel.catActor.lastSceneTime > 60000L) {
			if (Random.nextFloat() < 0.5f) {
				tryInteraction()
			} else {
				stealFish()
			}
		} else {
			playAnimation("sit/default")
			enqueueWait(1000L)
		}
	}

	override fun onAttach() {
		super.onAttach()
		actionQueue.addListener("interaction_response", this)
		actionQueue.addListener("fishing", this)
		actionQueue.addListener("fishing_success", this)
	}

	override fun onActivate() {
		enqueueCommand(CatChangePoseScript(CatPose.SIT))
		enqueueCallback {
			interactionOpen = true
		}
	}

	override fun onDeactivate() {
		worldModel.catActor.pose = CatPose.STAND
	}

	override fun onDetach() {
		super.onDetach()
		actionQueue.removeListener(this)
	}

	private fun tryInteraction(): Boolean {
		interactionResult = 0
		actionQueue.push(
			ActionQueue.Action(
				"interaction_request",
				this,
				tags
			)
		)
		// Read straight after the push, so it is 1 only if a response reached handleEvent during
		// the push itself.
		if (interactionResult == 1) {
			val behavior = checkNotNull(pendingBehavior)
			playAnimationNow("scene/fisher/to_bucket")
			enqueueCallback {
				activeAction = PursuitAction(this, behavior)
			}
			return true
		}
		return false
	}

	private fun stealFish() {
		enqueueCallback {
			interacting = true
			// Stamping the scene time here delays the next steal or interaction by at least 60000.
			worldModel.catActor.lastSceneTime = Clock.now()
		}
		playAnimationNow("scene/fisher/to_bucket")
		playAnimationNow("scene/fisher/fishing_steal")
		playAnimationNow("scene/fisher/eat_fish")

		enqueueCallback {
			// The cat turns back, and the pose is set to STAND to match where the eating animation
			// leaves it.
			direction = MathUtils.oppositeDirection(direction)
			worldModel.catActor.pose = CatPose.STAND
			interacting = false
		}
		val behavior = WalkIdleBehavior(actor)
		// Keeps the cat standing, so the walk idle does not switch into a sit or lie behavior on
		// activation.
		behavior.randomisePose = false
		startBehavior(behavior)

		val turn = TurnAction(direction)
		turn.inPlace = true
		enqueueCommand(turn)

		enqueueCommand(CatChangePoseScript(CatPose.SIT))
	}

	private fun finishFishing() {
		// Unregistering first means no later fishing event can restart an animation while the cat
		// leaves.
		actionQueue.removeListener(this)
		enqueueCommand(CatChangePoseScript(CatPose.STAND))
		enqueueCommand(FinishAction())
	}

	fun handleEvent(event: ActionQueue.Action) {
		if (!interactionOpen || interacting) return
		when (event.name) {
			"interaction_response" -> {
				interactionResult = event.value
				pendingBehavior = event.source
			}
			"fishing_success" -> {
				p("cat, event: " + event.name)
				stateMachine.clear()
				val action = AnimationAction("scene/fisher/fishing_success")
				action.loop = true
				setState(action)
			}
		}
	}

	override fun onEvent(event: Any?) {
		// Any non-Action event makes this cast throw ClassCastException.
		handleEvent(event as ActionQueue.Action)
	}
}
