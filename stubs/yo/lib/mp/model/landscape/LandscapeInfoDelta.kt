// Stand-in for the host's landscape info delta (yo.lib.mp.model.landscape): tells a landscape that its info changed.
package yo.lib.mp.model.landscape

class LandscapeInfoDelta
