package app.village.animal

import app.landscape.script.BaseScript
import level.LevelData.LevelType

abstract class AnimalLevelBehavior : BaseScript {
    fun createTurnAction(direction: Int): AnimalScript.TurnAction {
        return app.village.animal.TurnAction(direction).also {
            // The turn is flagged in place according to this behavior's inPlace().
            it.inPlace = inPlace()
        }
    }

    constructor(script: AnimalScript, level: LevelType): super(script) {
        setLevel(level)
    }



    private val animalScript
        get() = this.script as AnimalScript
}
