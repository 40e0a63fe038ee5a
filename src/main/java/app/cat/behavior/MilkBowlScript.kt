/*
 * Walks the cat across bench segments 1, 2 and 3 to the milk bowl and then runs DrinkMilkBehavior.
 * It is created already marked as finished.
 */
package app.cat.behavior

import app.village.animal.AnimalLevelBehavior
import scripting.Script
import village.HomeState
import app.landscape.script.NavTarget
import zone.Zone

class MilkBowlScript(script: CatBehavior) : AnimalLevelBehavior(script, Zone.Kind.BENCH) {
    init {
        setSegmentIndex(2)
        // The vertical offset is the bowl's Y position in the home layout, so the stop lines up
        // with wherever the bowl is placed.
        setOffsetY(HomeState.getLayout().getBowlPosition()[1])
        setStops(arrayOf(2f, 88f))

        setSegments(arrayOf(
            NavTarget.Segment(1),
            NavTarget.Segment(2),
            NavTarget.Segment(3, 2)))

        setReversed(true)
        setPaused(true)
        setFinished(true)
    }

    private fun getHomeState(): HomeState {
        return script.worldModel.getHomeState()
    }

    override fun isEnabled(): Boolean {
        // Enabled only while the bowl is both visible and not empty.
        return getHomeState().isBowlVisible() && !getHomeState().isBowlEmpty()
    }

    override fun createCommand(): Script {
        return DrinkMilkBehavior(script.actor)
    }
}
