// Stand-in for the engine's actor script (rs.lib.mp.gl.actor): a script bound to one actor, ticking on the engine's
// main ticker unless given another. The actor's type is a parameter, so a script reads its actor as the kind it
// drives; ScriptBase is a script bound to an actor of any kind.
package rs.lib.mp.gl.actor

import scripting.Script
import time.Timeline

abstract class ScriptBaseOf<A : BaseActor>(actor: A) : Script() {
    @get:JvmName("actor_")
    val actor: A = actor

    init {
        setTicker(Timeline.main)
    }

    open fun getActor(): A = actor

    /** The actor this script drives (the same as actor). */
    val target: A
        get() = actor
}

typealias ScriptBase = ScriptBaseOf<*>
