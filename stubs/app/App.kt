// Stand-in for the host app (app.App): the running app and its resources. The landscape share's sprite tree
// builds a named, empty display container for a symbol name, since no art ships.
package app

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

class App {
    class SpriteTree {
        fun build(name: String): DisplayObject = Container().also { it.name = name }
    }

    class LandscapeShare {
        val spriteTree: SpriteTree? = SpriteTree()
    }

    class Resources {
        private val landscapeShare = LandscapeShare()

        fun getLandscapeShare(): LandscapeShare = landscapeShare
    }

    private val resources = Resources()

    fun getResources(): Resources = resources

    companion object {
        private val app = App()

        @JvmStatic
        fun get(): App = app
    }
}
