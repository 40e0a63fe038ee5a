// Stand-in for the engine's season layer (parts.SeasonLayer): the landscape part that holds the parts drawn for
// the current season.
package parts

import landscape.LandscapeElement

class SeasonLayer : LandscapeElement("season")
