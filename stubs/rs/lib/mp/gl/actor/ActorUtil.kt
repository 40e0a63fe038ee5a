// Stand-in for the engine's actor helpers (rs.lib.mp.gl.actor): initContainer places every actor of a container on the
// view from its world position.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

object ActorUtil {
    fun initContainer(container: Container) {
        for (child in container.children) {
            // Setting the world position again places the actor from it.
            if (child is BaseActor) child.worldX = child.worldX
        }
    }
}
