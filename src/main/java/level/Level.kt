package level

import level.LevelData.LevelType

/**
 * The dog's names for the level bands (`Level.Type.ROAD` ...): they are level.LevelData.LevelType values.
 */
object Level {
    object Type {
        /**
         * The same enum values, so comparing them with LevelType values gives true.
         */
        val ROAD = LevelType.ROAD
        val BENCH = LevelType.BENCH
    }
}
