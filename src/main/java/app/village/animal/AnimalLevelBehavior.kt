/*
 * Level-bound behavior over an AnimalScript: it enters the given level state on construction and
 * builds turn actions whose inPlace flag comes from the inPlace hook.
 */
package app.village.animal

import app.landscape.script.BaseScript
import level.LevelData.LevelType

abstract class AnimalLevelBehavior : BaseScript {
    fun createTurnAction(direction: Int): AnimalScript.TurnAction {
        return animalScript.TurnAction(direction).also {
            it.inPlace = inPlace()
        }
    }

    constructor(script: AnimalScript, level: LevelType): super(script) {
        setState(level)
    }



    /** Whether the turn at this target is made in place. */
    protected open fun inPlace(): Boolean = false

    private val animalScript
        get() = this.script as AnimalScript
}
