// Stand-in for the host app (application.App): the running app, its engine and the engine's shared assets.
// No art ships, so the shared textures are empty.
package application

import rs.lib.mp.pixi.Texture

class App {
    class Assets {
        val waterTexture = Texture()
    }

    class Engine {
        val assets = Assets()
    }

    val engine = Engine()

    companion object {
        @JvmStatic
        val instance = App()
    }
}
