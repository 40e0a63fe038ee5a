// Stand-in for the host app's sky-eraser stage (eraser): the stage the sky-eraser renderer shows.
package eraser

import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage

class App(renderer: PixiRenderer) : Stage(renderer)
