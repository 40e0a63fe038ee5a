// Stand-in for the engine's motion (motion.Motion): the modes an actor's motion can be in.
package motion

object Motion {
    enum class Mode {
        UNDEF
    }
}
