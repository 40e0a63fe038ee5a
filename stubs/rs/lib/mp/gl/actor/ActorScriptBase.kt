// Stand-in for the engine's Spine actor script (rs.lib.mp.gl.actor): the script base of a Spine actor
// (init, start, tick, resume, finish, dispose; parent/child and finish events come from scripting.Script), whose
// actor is read as the kind of Spine actor [A] it drives.
package rs.lib.mp.gl.actor

abstract class ActorScriptBaseOf<A : SpineActor>(actor: A) : ScriptBaseOf<A>(actor)
