// Stand-in for the engine's Spine actor script (rs.lib.mp.gl.actor): the script base of a Spine actor
// (init, start, tick, resume, finish, dispose; parent/child and finish events come from scripting.Script).
package rs.lib.mp.gl.actor

abstract class ActorScriptBase(actor: SpineActor) : ScriptBase(actor) {
    override fun getActor(): SpineActor = actor as SpineActor
}
