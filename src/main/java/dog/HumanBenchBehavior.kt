/*
 * Bench behavior that seats the dog beside one particular human. It is enabled while that human's
 * animation name is in the action queue, runs HumanSitDog for that human, and stops at offsets 0
 * and the human's table height plus 18.
 */
package dog

import app.landscape.script.HumanType
import app.landscape.script.NavTarget
import app.village.animal.AnimalLevelBehavior
import events.HumanAnimNames
import scripting.Script
import seating.HeightTable
import level.LevelData.LevelType

class HumanBenchBehavior(private val human: HumanType, script: DogScript) : AnimalLevelBehavior(
    script, LevelType.BENCH) {
    init {
        segmentIndex = 34
        offsetY = 50f
        // Example: a table height of 40 gives stop offsets of 0 and 58.
        stopOffsets = arrayOf(0f, heightFor(human))
        stopDirection = 1
        segments = arrayOf(NavTarget.Segment(1))
        isReversed = true
        isPaused = true
    }

    private fun heightFor(human: HumanType): Float {
        val table = HeightTable.heights()
        // getValue throws when the human has no entry in the table.
        return table.getValue(human).toFloat() + 18
    }

    override fun isEnabled(): Boolean =
        script.actionQueue.contains(HumanAnimNames.nameFor(human))

    override fun createCommand(): Script {
        return HumanSitDog(human, script.actor)
    }
}
