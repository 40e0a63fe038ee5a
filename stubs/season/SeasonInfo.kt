// Stand-in for the engine's season info (season.SeasonInfo): the id of the season the landscape shows.
package season

class SeasonInfo(val seasonId: String)
