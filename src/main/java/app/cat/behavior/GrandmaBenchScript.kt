/*
 * Sends the cat along bench segments 1 and 3 to the spot beside grandma, stopping at 97.5, and
 * then runs GrandmaBenchBehavior. It is enabled only while "grandma_bench" is queued.
 */
package app.cat.behavior

import app.village.animal.AnimalLevelBehavior
import scripting.Script
import app.landscape.script.NavTarget
import zone.Zone

class GrandmaBenchScript(script: CatBehavior) : AnimalLevelBehavior(script, Zone.Kind.BENCH) {
    init {
        setSegmentIndex(34)
        setOffsetY(40f)
        setStops(arrayOf(0f, 97.5f))

        setForcedStop(1)
        setSegments(arrayOf(
            NavTarget.Segment(1),
            NavTarget.Segment(3)
        ))

        setReversed(true)
        setPaused(true)
    }

    override fun isEnabled(): Boolean {
        return script.actionQueue.contains("grandma_bench")
    }

    override fun createCommand(): Script {
        return GrandmaBenchBehavior(script.actor)
    }
}
