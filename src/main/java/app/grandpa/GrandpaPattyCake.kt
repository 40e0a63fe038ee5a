/*
 * Runs the patty-cake scene with grandma. startScene gives her a GrandmaScript with the same flags
 * and brings grandpa to the slot node at offset (-35, 50), facing direction 2. initAnimations then
 * waits on that script: while it is not ready he scratches his head, once it is ready a callback
 * installs a PattyCakeAction and sets pattyCakeReady, and the following call sends him home
 * through nodes 9 and 2.
 */
package app.grandpa

import app.animal.task.FinishAction
import app.animal.task.NoOpAction
import app.animal.task.RouteToNodeTask
import app.animal.task.MoveSegment
import app.landscape.script.ActorScript
import geom.Vector2
import actors.Actor
import util.Settings
import app.grandma.GrandmaScript
import app.behavior.Behavior
import app.behavior.PattyCakeAction
import scripting.Script

class GrandpaPattyCake(actor: Actor, flags: Int = 0) : GrandpaBaseScene("grandpa_patty_cake", actor, flags) {

    /**
     * Node index of the meeting spot; with the offset used below, the target is 35 units left of
     * it and 50 along the second axis.
     */
    private var slot = 0
    private val slotOffset = Vector2(0.0f, 50.0f)
    private val partnerSlot = 2

    private var pattyCakeReady = false

    private fun startPattyCake() {
        if (hasFlag(1)) {
            stopMotion()
            setDirection(2)

            val position = pathGrid.getNode(slot)
                .position.plus(Vector2(slotOffset.toArray()[0] - 35.0f, slotOffset.toArray()[1]))
            // With flag 1 he is placed at once where the walk below stops, skipping the walk.
            spineActor.setWorldPositionXZ(position)
        } else {
            startWalking()

            enqueueCommand(RouteToNodeTask(9))

            // Walks via node 9 to the same spot the flag 1 branch uses, arriving exactly there and
            // turned to direction 2, the facing that branch sets.
            val slotRoute = RouteToNodeTask(slot, Vector2(slotOffset.toArray()[0] - 35.0f, slotOffset.toArray()[1]), true)

            slotRoute.turn = 2
            slotRoute.exact = true

            enqueueCommand(slotRoute)
            enqueueCommand(MoveSegment())
        }
    }

    private fun onScriptReady(script: Script, it: Any?) {
        // Installs the patty-cake action; the flag makes the next initAnimations call take the
        // homeward path.
        activeAction = PattyCakeAction(this, script as ActorScript, Behavior.Mode.BOTH)
        pattyCakeReady = true
    }

    override fun isBlockedAnimation(baseAnim: String): Boolean {
        // Any animation whose name contains patty_cake skips the base scene's block check.
        if (baseAnim.contains("patty_cake")) return false

        return super.isBlockedAnimation(baseAnim)
    }

    override val actorScale: Float get() = Settings.getUiScale()
    fun isPattyCakeReady(): Boolean = pattyCakeReady

    override fun onDispose() {
        // Nothing to release here
    }

    override fun initAnimations() {
        val grandma = worldModel.grandmaActor
        val script = grandma.script
        // If grandma carries no GrandmaScript, he goes straight home.
        if (script is GrandmaScript) {

            if (!script.isReady) {
                playAnimation("mini_scene/scratch_head")
                return
            }

            if (!pattyCakeReady) {
                // Returns without queuing the walk home, so that path waits for a later call after
                // the callback has set pattyCakeReady.
                enqueueCallback { onScriptReady(script, it) }
                return
            }
        }

        enqueueCommand(RouteToNodeTask(9))
        enqueueCommand(RouteToNodeTask(2))
        enqueueCommand(NoOpAction())
        enqueueCommand(HomeInState())
        enqueueCommand(FinishAction())
    }

    override fun startScene() {
        hideOnExit = false

        worldModel.grandmaActor.addScript(
            GrandmaScript(
                behavior = worldModel.grandmaActor,
                flags = flags
            )
        )

        startPattyCake()
    }
}
