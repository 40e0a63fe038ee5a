/*
 * Keeps the list of actions allowed in the current season. start records the season id, subscribes
 * to context changes and builds the list. Each rebuild walks the manifest's action ids: ids
 * without a season gate are always kept, and gated ids are kept only when their definition lists
 * the current season. Every rebuild then dispatches onActionsChange. A context delta triggers a
 * rebuild only when it marks everything changed or a season change, and the season id actually
 * differs.
 */
package app.landscape.script

import rs.core.event.DeltaEvent
import rs.core.event.Event
import season.SeasonInfo
import landscapecontext.LandscapeContextDelta

internal class SeasonalActions(private val landscape: VillageLandscape) {

    /**
     * Set by start; reading it earlier, for example through a rebuild, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentSeasonId: String
    private val actions = ArrayList<String>()

    /**
     * Exposes the backing list itself, so callers see each rebuild's contents without asking
     * again.
     */
    val allowedActions: List<String>
        get() = actions

    val seasonInfo: SeasonInfo
        get() {
            return landscape.context.model.seasonInfo
        }

    fun start() {
        currentSeasonId = seasonInfo.seasonId
        landscape.context.onChange.addListener(::onContextDelta)
        rebuildActions()
    }

    private fun rebuildActions() {
        // Cleared first so each rebuild replaces the list rather than appending to it; a manifest
        // id listed twice is still added twice.
        actions.clear()
        // A manifest without actions throws IllegalStateException here.
        val manifestActions = checkNotNull(landscape.info.manifest.actions)
        for (actionId in manifestActions.ids) {
            when (actionId) {
                "scythe" -> {
                    if (isActionUnlocked("grandpa_mow")) actions.add(actionId)
                }

                "ski" -> {
                    if (isActionUnlocked("grandpa_ski")) actions.add(actionId)
                }

                "sleigh" -> {
                    if (isActionUnlocked("grandpa_pig_sledding")) actions.add(actionId)
                }

                "swim", "duck" -> {
                    if (isActionUnlocked("grandpa_swimming")) actions.add(actionId)
                }

                "artist" -> {
                    if (isActionUnlocked("grandpa_artist")) actions.add(actionId)
                }

                "skating" -> {
                    if (isActionUnlocked("grandpa_ice_skating")) actions.add(actionId)
                }

                "tamburin" -> {
                    if (isActionUnlocked("grandpa_shaman")) actions.add(actionId)
                }

                "sunbathe" -> {
                    if (isActionUnlocked("grandpa_sunbathe")) actions.add(actionId)
                }

                "spade" -> {
                    if (isActionUnlocked("grandpa_digging")) actions.add(actionId)
                }

                "snowman" -> {
                    if (isActionUnlocked("grandpa_snowman")) actions.add(actionId)
                }

                "mushroom" -> {
                    if (isActionUnlocked("grandpa_mushrooms")) actions.add(actionId)
                }

                else -> {
                    actions.add(actionId)
                }
            }
        }

        // Dispatched on every rebuild, even when the resulting list is unchanged.
        landscape.onActionsChange.dispatch(null)
    }

    // An action is available only in the seasons listed by its definition.
    private fun isActionUnlocked(actionId: String): Boolean {
        // A missing key throws NoSuchElementException, and a definition of another type fails the
        // cast.
        val actionDef = SeasonRegistry.definitions.getValue(actionId) as SeasonDefinition
        val availableSeasons = actionDef.seasonIds
        return availableSeasons.contains(currentSeasonId)
    }

    fun dispose() {
        landscape.context.onChange.remove(::onContextDelta)
    }

    private fun onContextDelta(e: Event) {
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        // A delta that reports a season change but leaves the same id causes no rebuild and no
        // dispatch.
        if (delta.all || delta.seasonChange) {
            val newSeasonInfo = seasonInfo
            val newSeasonId = newSeasonInfo.seasonId
            if (currentSeasonId != newSeasonId) {
                currentSeasonId = newSeasonId
                rebuildActions()
            }
        }
    }


}
