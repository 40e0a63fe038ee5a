package village.tractor

import actors.Actor
import landscape.SceneView
import scripting.DelayScript
import scripting.Script
import util.Clock
import kotlin.random.Random

/**
 * The tractor. Every one to three minutes it drives along the road through the village, from the
 * left (side 1) or the right (side 2), and leaves at the other end.
 */
class VillageTractor(view: SceneView) : Actor(view) {
    /**
     * Seeded per instance, so two tractors made in the same millisecond draw differently.
     */
    private val random = Random(Clock.now() + hashCode())

    init {
        name = "tractor"
        setAtlasName("tractor")
        setSkeletonFiles(arrayOf("tractor.skel"))
        setDefaultAnimation("default")
        isVisible = false
    }

    fun start() {
        scheduleDrive()
    }

    /** Drives through now, entering at [side] (1 = left, 2 = right); the wait for the next drive follows it. */
    fun spawnAt(side: Int) {
        whenReady {
            val drive = TractorDrive(this, side)
            // A cancelled drive schedules nothing, so cancelling it ends the cycle.
            drive.onFinishSignal.listen { e: Script.ScriptEvent -> if (!e.script.isCancelled) scheduleDrive() }
            runScript(drive)
        }
    }

    private fun scheduleDrive() {
        // Once disposed, no further wait is scheduled.
        if (isDisposed) return
        // The upper bound is exclusive: from 60 000 up to just under 180 000 ms.
        val delay = DelayScript(random.nextLong(MIN_WAIT_MS, MAX_WAIT_MS))
        delay.setTicker(landscapeView.stage.ticker)
        // nextInt(1, 3) yields 1 or 2, never 3.
        delay.onFinishSignal.listen { e: Script.ScriptEvent -> if (!e.script.isCancelled) spawnAt(random.nextInt(1, 3)) }
        runScript(delay)
    }

    companion object {
        const val MIN_WAIT_MS = 60_000L
        const val MAX_WAIT_MS = 180_000L
    }
}
