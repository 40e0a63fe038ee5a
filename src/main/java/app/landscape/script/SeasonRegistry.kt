package app.landscape.script

/** The seasons in which a seasonal grandpa activity is offered. */
class SeasonDefinition(val seasonIds: Set<String>)

/** The season definitions of the seasonal activities, by action id. */
object SeasonRegistry {
    /**
     * The same season ids the condition registries use.
     */
    private val warm = setOf("spring", "summer", "autumn")
    private val winter = setOf("winter")

    /**
     * Typed Any, though every value listed is a SeasonDefinition; readers must cast.
     */
    val definitions: Map<String, Any> = mapOf(
        "grandpa_mow" to SeasonDefinition(setOf("summer")),
        "grandpa_ski" to SeasonDefinition(winter),
        "grandpa_pig_sledding" to SeasonDefinition(winter),
        "grandpa_swimming" to SeasonDefinition(setOf("summer")),
        "grandpa_artist" to SeasonDefinition(warm),
        "grandpa_ice_skating" to SeasonDefinition(winter),
        "grandpa_shaman" to SeasonDefinition(warm),
        "grandpa_sunbathe" to SeasonDefinition(setOf("summer")),
        "grandpa_digging" to SeasonDefinition(warm),
        "grandpa_snowman" to SeasonDefinition(winter),
        "grandpa_mushrooms" to SeasonDefinition(setOf("summer", "autumn"))
    )
}
