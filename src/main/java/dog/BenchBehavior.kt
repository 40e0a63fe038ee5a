/*
 * Dog bench behavior used while music plays: it is enabled only when the action queue holds
 * "music_play", starts paused at segment 34 and seats the dog with MusicSitDog.
 */
package dog

import app.village.animal.AnimalLevelBehavior
import scripting.Script
import level.LevelData.LevelType

class BenchBehavior(script: DogScript) : AnimalLevelBehavior(
    script,
    LevelType.BENCH
) {
    init {
        segmentIndex = 34
        offsetY = 50f
        stopOffsets = arrayOf(-180f, 100f)
        isReversed = false
        isPaused = true
    }

    override fun isEnabled(): Boolean =
        script.actionQueue.contains("music_play")

    override fun createCommand(): Script {
        return MusicSitDog(script.actor)
    }
}
