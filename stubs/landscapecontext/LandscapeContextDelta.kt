// Stand-in for the engine's landscape context delta (landscapecontext): what a context change touched.
package landscapecontext

class LandscapeContextDelta(val all: Boolean = false, val seasonChange: Boolean = false)
