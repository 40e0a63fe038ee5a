package app.cat.behavior

import app.village.animal.AnimalLevelBehavior
import scripting.Script
import app.landscape.script.NavTarget
import zone.Zone

/**
 * Routes the cat to tree segment 8, stopping between -132 and -10, and then runs
 * TreeShakeBehavior.
 */
class TreeShakeScript(script: CatBehavior) : AnimalLevelBehavior(script, Zone.Kind.TREE) {
    init {
        setSegmentIndex(8)
        setOffsetY(-1f)
        setStops(arrayOf(-132f, -10f))

        setSegments(arrayOf(NavTarget.Segment(1, 2), NavTarget.Segment(2, 1)))

        setReversed(true)
        setPaused(true)
    }

    override fun isEnabled(): Boolean {
        // Always enabled; the queue check and 50% roll happen in CatBehavior.createTransition.
        return true
    }

    override fun createCommand(): Script {
        return TreeShakeBehavior(script.actor)
    }
}
