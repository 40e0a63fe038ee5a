// Stand-in for the engine's atlas load task (rs.lib.mp.pixi): no atlas files ship, so it succeeds at once with an
// empty atlas.
package rs.lib.mp.pixi

import rs.core.task.Task

class AtlasLoadTask(val renderer: PixiRenderer, val path: String, val scale: Int) : Task()
