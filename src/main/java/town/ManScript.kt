/*
 * A script for one Man that passes changes of its play flag on to doPlay.
 */
package town

import scripting.Script

open class ManScript(val man: Man) : Script() {
    private var play = false

    val actor: ManActor
        get() = man.actor

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        // Setting the same value again returns early, so doPlay runs only on a real change.
        if (play == value) return
        play = value
        doPlay(value)
    }

    protected open fun doPlay(isPlaying: Boolean) {
    }
}
