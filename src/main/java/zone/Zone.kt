package zone

import level.LevelData.LevelType

/**
 * The cat's names for the level bands (`Zone.Kind.BENCH` ...): they are level.LevelData.LevelType values.
 */
object Zone {
    /**
     * Aliases only: Zone.Kind.TREE is the same value as LevelType.TREE.
     */
    object Kind {
        val BENCH = LevelType.BENCH
        val TREE = LevelType.TREE
        val BACKYARD = LevelType.BACKYARD
    }
}
