// Stand-in for the engine's actor script (rs.lib.mp.gl.actor): a script bound to one actor, ticking on the engine's
// main ticker unless given another.
package rs.lib.mp.gl.actor

import scripting.Script
import time.Timeline

abstract class ScriptBase(actor: BaseActor) : Script() {
    @get:JvmName("actor_")
    val actor: BaseActor = actor

    init {
        setTicker(Timeline.main)
    }

    open fun getActor(): BaseActor = actor
}
