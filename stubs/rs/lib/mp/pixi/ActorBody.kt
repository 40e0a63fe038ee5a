// Stand-in for the engine's actor body (rs.lib.mp.pixi): the display object an actor shows (a Spine object or any other).
package rs.lib.mp.pixi

typealias ActorBody = DisplayObject
