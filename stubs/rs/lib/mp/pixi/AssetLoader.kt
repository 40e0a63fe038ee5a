// Stand-in for the engine's asset loader (rs.lib.mp.pixi): no art ships, so it succeeds at once with an empty library
// (every name looks up to no texture).
package rs.lib.mp.pixi

import rs.core.task.Task

class AssetLoader(val renderer: PixiRenderer, val path: String, val scale: Int) : Task() {
    val library = Library()

    class Library {
        private val textures = HashMap<String, Texture>()

        operator fun get(name: String): Texture? = textures[name]
    }
}
