// Stand-in for the engine's texture (rs.lib.mp.pixi): no art ships, so a texture has no pixels.
package rs.lib.mp.pixi

class Texture
