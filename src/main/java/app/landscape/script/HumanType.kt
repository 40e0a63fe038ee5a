package app.landscape.script

/**
 * The humans of the village; the dog's owner is one of them.
 */
enum class HumanType {
    GRANDPA, GRANDMA
}

/**
 * These are aliases only: a CharacterType or OwnerType is a HumanType value.
 */
typealias CharacterType = HumanType

typealias OwnerType = HumanType
