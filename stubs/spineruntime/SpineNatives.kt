// Stand-in for the engine's native Spine runtime (spineruntime.SpineNatives): hands out spine manager ids, destroys
// them, and checks that an id is one it made and has not destroyed. No native code is loaded.
package spineruntime

object SpineNatives {
    val runtime = Runtime()

    class Runtime {
        val spine = Spine()

        fun checkConsistency(id: Long): Boolean = id in spine.live
    }

    class Spine {
        private var lastId = 0L
        internal val live = HashSet<Long>()

        fun createSpineManager(): Long = (++lastId).also { live.add(it) }

        fun destroySpineManager(id: Long) {
            live.remove(id)
        }
    }
}
