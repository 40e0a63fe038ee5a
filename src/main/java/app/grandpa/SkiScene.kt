/*
 * Runs a skiing scene in which the actor crosses the screen along a road path. Setup places the
 * body at one screen edge, snaps it onto the path grid and queues a route to the node on the
 * opposite side. Animation choice runs in a loop: each finished sequence of one of three ski clips
 * picks the next while the scene runs. Speed comes from the current clip's track time through the
 * speed provider and speed bonus. Road events switch the onRoad flag, which slows the walk clip.
 */
package app.grandpa

import app.animal.task.FinishAction
import app.animal.task.MoveAction
import app.animal.task.RouteToNodeTask
import actors.Actor
import util.MathUtils
import geom.Vector2
import app.mood.Mood
import app.event.ActionQueue
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry

class SkiScene(actor: Actor, mood: Mood, flags: Int = 0) : GrandpaBaseScene("grandpa_ski", actor, flags), ActionQueue.EventListener {
    private var animIndex: Int = 0
    private var onRoad: Boolean = false
    private var runMode: String? = null
    private val skiAnimNames = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    // Push phases are given as frame ranges at 30 fps
    private fun getSpeedForAnimation(name: String, fraction: Float): Float {
        // Throws when track 0 holds no entry, so the speed provider must only be called while a
        // clip plays.
        val current: SpineTrackEntry? = spine.getState().getCurrent(0)
        if (current == null) {
            throw IllegalStateException("Required value was null.")
        }
        val trackTime = current.getTrackTime()
        // Speed is non-zero only inside a clip's two push windows, as frame/30 seconds; at track
        // time 0.2 s (frame 6) push2 is inside 4..13 and gives 12.
        if (name == this.skiAnimNames[0]) {
            val firstPush = 4..13
            if (!(firstPush.first / 30.0f..firstPush.last / 30.0f).contains(trackTime)) {
                val secondPush = 48..60
                if (!(secondPush.first / 30.0f..secondPush.last / 30.0f).contains(trackTime)) {
                    return 0.0f
                }
            }
            return 12.0f
        } else if (name == this.skiAnimNames[1]) {
            val firstPush = 4..14
            if (!(firstPush.first / 30.0f..firstPush.last / 30.0f).contains(trackTime)) {
                val secondPush = 33..44
                if (!(secondPush.first / 30.0f..secondPush.last / 30.0f).contains(trackTime)) {
                    return 0.0f
                }
            }
            return 8.0f
        } else if (name != this.skiAnimNames[2]) {
            // Clip names outside the three ski clips give NaN rather than a speed.
            return Float.NaN
        } else {
            val firstPush = 10..21
            if (!(firstPush.first / 30.0f..firstPush.last / 30.0f).contains(trackTime)) {
                val secondPush = 32..46
                if (!(secondPush.first / 30.0f..secondPush.last / 30.0f).contains(trackTime)) {
                    return 0.0f
                }
            }
            return if (this.onRoad) 2.5f else 5.0f
        }
    }

    private fun moveAlongRoute(x: Float) {
        val pos = Vector2(x, 0.0f)
        val goLeft = (x > (landscapeView.stage.getWidth() * 0.5f))
        // Each pass snaps again from the position the previous pass left, pinning world Z to the
        // path and screen X to the target edge.
        for (i in 0 until 5) {
            var position = Vector2(body.getWorldX(), body.getWorldZ())
            var projected = pathGrid.snap(position)
            body.setWorldZ(projected.getCoords()[1])
            body.setScreenX(layer.globalToLocal(pos).getCoords()[0])
        }
        if (goLeft) {
            // Moves the start 45 units outward, away from the target node, so the skier enters from off screen.
            body.setWorldX(body.getWorldX() + 45.0f)
            // The start is to the right of half the stage, so the route runs to the left node,
            // ending 50 units past it.
            direction = 1
            enqueueCommand(RouteToNodeSkiAction(pathGrid.getLeftNode(), Vector2(-50.0f, 0.0f)))
        } else {
            body.setWorldX(body.getWorldX() - 45.0f)
            direction = 2
            enqueueCommand(RouteToNodeSkiAction(pathGrid.getRightNode(), Vector2(50.0f, 0.0f)))
        }
        updateSpeedScale()
    }

    private fun updateSpeedScale() {
        // Sign from direction times 0.4, then the clip's base speed; with animIndex 1 this is
        // ±3.2.
        val scaleValue = MathUtils.directionSign(direction) * 0.8f * 0.5f
        // Only the X component gets a drift; Z is zeroed every time.
        swipeTracker.getVelocity().values[2] = 0.0f
        // These bases are the push speeds from getSpeedForAnimation, with the walk clip at its
        // off-road value.
        val speedBase: Float = when (animIndex) {
            0 -> 12.0f
            1 -> 8.0f
            2 -> 5.0f
            else -> 0.0f
        }
        swipeTracker.getVelocity().values[0] = scaleValue * speedBase
    }

    private fun chooseAnimation() {
        if (runMode == "run_through") {
            animIndex = 0
            // nextInt(2) gives 0 or 1, and playAnimationLoop plays a single entry for either, so a
            // run-through plays one push2 at a time.
            playAnimationLoop(0, random.nextInt(2))
            return
        }
        // Any of the three clips, repeated 2 to 4 times.
        animIndex = random.nextInt(this.skiAnimNames.size)
        playAnimationLoop(animIndex, random.nextInt(2, 5))
    }

    private fun playAnimationLoop(index: Int, loops: Int) {
        val animation = this.skiAnimNames[index]
        this.animIndex = index
        // Queues loops-1 entries; only the first is played with false as the last argument. With
        // loops 3 the calls get false, true, then the final true.
        for (i in 0 until loops - 1) {
            trackManager.play(0, animation, false, i > 0)
        }
        val entry = trackManager.play(0, animation, false, true)
        // Only the last entry carries the completion callback, which keeps the selection loop
        // going.
        entry?.runOnComplete {
            onAnimationComplete(this)
        }
    }

    private fun onAnimationComplete(scene: SkiScene) {
        // Stops the loop once the scene is no longer running.
        if (scene.isRunning) {
            chooseAnimation()
        }
    }

    override fun getSpeedBonus(): Float {
        val trackEntry: SpineTrackEntry = spine.getState().getCurrent(0) ?: return 0.0f
        val animationName = trackEntry.getAnimationName()
        val trackTime = trackEntry.getTrackTime()
        var bonus: Float = 0.0f
        // Bonuses apply only to the walk clip; other clips fall back to the base scene.
        if (animationName == this.skiAnimNames[2]) {
            val snapped = pathGrid.snap(worldPosition)
            if (!this.onRoad) {
                // Depth offset from the snapped path point scaled by 0.1; an offset of 10 off-road
                // costs 1.
                val offPathPenalty = (worldPosition.getCoords()[1] - snapped.getCoords()[1]) * 0.1f
                val firstPush = 10..21
                if ((firstPush.first / 30.0f..firstPush.last / 30.0f).contains(trackTime)) {
                    bonus = -1.0f
                } else {
                    val secondPush = 32..43
                    if (!(secondPush.first / 30.0f..secondPush.last / 30.0f).contains(trackTime)) {
                        return -offPathPenalty
                    }
                    bonus = 1.0f
                }
                return bonus - offPathPenalty
            }
            // On the road the bonus is zero at a depth offset of 20, and an offset of 0 gives +2.
            return (((worldPosition.getCoords()[1] - snapped.getCoords()[1]) - 20.0f) * -0.1f)
        }
        return super.getSpeedBonus()
    }

    override fun doStart() {
        super.doStart()
        // chooseAnimation sets animIndex first, so updateSpeedScale reads the chosen clip's speed.
        chooseAnimation()
        updateSpeedScale()
    }

    fun onSkiEvent(e: ActionQueue.Action) {
        if (verbose) {
            log("===${body.getName()}.onEvent(${e.getName()})")
        }
        if (e.getName() == "beware_road") {
            onRoad = true
            // Detaches the listener of the current track-0 entry before switching to four walk
            // loops on the road.
            val entry: SpineTrackEntry? = getActor().getTrackEntries()[0]
            entry?.removeListener()
            playAnimationLoop(2, 4)
        } else if (e.getName() == "disappear") {
            val subject = e.getSource()
            if (subject == null) {
                throw IllegalStateException("Required value was null.")
            }
            // Only a disappearing tractor takes the skier off the road.
            if (subject.spineActor.getName() == "tractor") {
                onRoad = false
            }
        }
    }

    override fun onDeactivate() {
        super.onDeactivate()
        actionQueue.removeListener(this)
    }

    /**
     * Read by buildScene and chooseAnimation, so it must be set before the scene starts.
     */
    fun setRunMode(mode: String?) {
        runMode = mode
    }

    override fun initAnimations() {
        // Rebuilds the grid from the world's road nodes, replacing the one made in init.
        pathGrid = worldModel.graph.createPathGrid(worldModel.roadNodes)
        // A positive world X starts the skier at the right edge.
        if (body.getWorldX() > 0.0f) {
            moveAlongRoute(landscapeView.stage.getWidth())
        } else {
            moveAlongRoute(0.0f)
        }
        enqueueCommand(FinishAction())
    }

    override fun buildScene() {
        // Run-through keeps the current outfit by passing null.
        host.setOutfit(if (runMode == "run_through") null else "sport2")
        stopMotion()
        // Run-through always enters from the left and finishes after one crossing.
        if (runMode == "run_through") {
            moveAlongRoute(0.0f)
            enqueueCommand(FinishAction())
        } else {
            // nextInt(2) yields only 0 or 1, picking the left or right edge.
            when (random.nextInt(2)) {
                0 -> moveAlongRoute(0.0f)
                1 -> moveAlongRoute(landscapeView.stage.getWidth())
                else -> {
                }
            }
        }
        actionQueue.addListener("beware_road", this)
        actionQueue.addListener("disappear", this)
    }

    override fun onEvent(eventArgs: Any?) {
        // Casts without checking, so any argument that is not an Action throws.
        onSkiEvent(eventArgs as ActionQueue.Action)
    }

    init {
        swipeTracker.setInertiaMode(Actor.InertiaMode.INERTIA)
        swipeTracker.damping = 0.5f
        // Initial grid over a fixed node list, used until initAnimations replaces it.
        pathGrid = worldModel.graph.createPathGrid(listOf(24, 5, 1, 21, 22))
        // Swipe input is off; the velocity written by updateSpeedScale drives the drift.
        swipeTracker.setEnabled(false)
        getActor().setSpeedProvider({
            name, fraction ->
            getSpeedForAnimation(name, fraction)
        })
    }

    class MoveSkiAction(toNode: Int, type: MoveAction.MoveType) : MoveAction(toNode, type) {
        override fun identifier(): String {
            return "moveSki(dst=" + nodeIndex() + ", " + type + ")"
        }

        override fun onMoveStep(i: Int): Boolean {
            script.spineActor.setVisible(true)
            // Each step shows the actor and takes its current world X and Z as the offset.
            setOffset(Vector2(script.spineActor.getWorldX(), script.spineActor.getWorldZ()))
            return true
        }
    }

    class RouteToNodeSkiAction(dstNode: Int, offset: Vector2) : RouteToNodeTask(dstNode, offset, true) {
        /**
         * Built once from the constructor values.
         */
        private val label = "routeToNodeSki(${dstNode}, ${offset})"

        override fun identifier(): String {
            return label
        }

        /**
         * Each leg of the route uses the ski step.
         */
        override fun createNode(toNode: Int, type: MoveAction.MoveType): MoveAction {
            return MoveSkiAction(toNode, type)
        }
    }

}
