// Stand-in for the engine's lazy control (control.LazyControl): a UI control of a renderer; it keeps whether it
// plays and whether it is disposed. Nothing is drawn.
package control

import rs.lib.mp.pixi.PixiRenderer

class LazyControl(val renderer: PixiRenderer) {
    var isPlay = false
        private set
    var isDisposed = false
        private set

    fun setPlay(play: Boolean) {
        isPlay = play
    }

    fun dispose() {
        isDisposed = true
    }
}
