package app.landscape.script

import scripting.Script

/**
 * Base class for actor scripts.
 */
abstract class BaseScript(val script: ActorScript) : NavTarget() {

    /**
     * Check if script is enabled (can run).
     */
    fun isActive(): Boolean {
        return isEnabled()
    }

    /**
     * Build the script command to run.
     * Can be overridden for lifecycle management.
     */
    open fun buildCommand(): Script {
        return createCommand()
    }

    /**
     * Actual command creation. Override in subclasses.
     */
    protected abstract fun createCommand(): Script

    /**
     * Override to add conditions.
     */
    protected open fun isEnabled(): Boolean = true
}
