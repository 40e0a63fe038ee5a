/*
 * Leads the cat to the tree's fishing spot on segment 18, stopping at the second stop, and then
 * hands over to FishingCatBehavior. It is enabled only while "fishing" is in the action queue.
 */
package app.cat.behavior

import app.village.animal.AnimalLevelBehavior
import scripting.Script
import app.landscape.script.NavTarget
import zone.Zone

class FishingTreeScript(script: CatBehavior) : AnimalLevelBehavior(script, Zone.Kind.TREE) {
    init {
        val season = script.villageLandscape.context.model.season.value
        setSegmentIndex(18)
        // In winter the spot is offset to -42 and the first stop moves to -130; otherwise the
        // values are -10 and -140.
        setOffsetY(if (season == "winter") -42f else -10f)
        setStops(if (season == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f))

        setForcedStop(2)
        setSegments(arrayOf(NavTarget.Segment(1)))

        setReversed(true)
        setPaused(true)
    }

    override fun isEnabled(): Boolean {
        return script.actionQueue.contains("fishing")
    }

    override fun createCommand(): Script {
        return FishingCatBehavior(script.actor)
    }
}
