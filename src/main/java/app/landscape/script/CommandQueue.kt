/*
 * Holds an actor's pending ActionTask list and the running task. startNext pops the head into the
 * current slot and hands it to the owning ActorScript's setState; setCurrent records a task and
 * the class that isIdleOfType compares with IdleCommand.
 */
package app.landscape.script

import app.animal.task.ActionTask
import app.animal.task.IdleCommand
import kotlin.reflect.KClass

class CommandQueue(private val script: ActorScript) {

    val commands = mutableListOf<ActionTask>()

    var currentTaskClass: KClass<*> = IdleCommand::class
        private set

    private var currentOrNull: ActionTask? = null
    /**
     * Throws until startNext or setCurrent has stored a task; check hasCurrent first.
     */
    val current: ActionTask
        get() = currentOrNull ?: throw UninitializedPropertyAccessException("lateinit property currentCmd has not been initialized")

    val hasCurrent: Boolean get() = currentOrNull != null

    val isIdleOfType: Boolean get() = commands.isEmpty() && currentTaskClass == IdleCommand::class

    val isEmpty: Boolean get() = commands.isEmpty()

    fun add(cmd: ActionTask) = commands.add(cmd)

    fun insertAll(index: Int, cmds: List<ActionTask>) = commands.addAll(index, cmds)

    fun addAll(cmds: List<ActionTask>) = commands.addAll(cmds)

    /**
     * Needs a non-empty queue: on an empty list commands[0] throws IndexOutOfBoundsException.
     */
    fun startNext() {
        currentOrNull = commands[0]
        commands.removeFirst()
        script.setState(current)
    }

    fun removeMatching(predicate: (ActionTask) -> Boolean = { true }): Boolean {
        return commands.removeAll(predicate)
    }

    fun setCurrent(cmd: ActionTask) {
        currentOrNull = cmd
        // A task whose getType is plain ActionTask is recorded by its runtime class, any other by
        // the type it reports.
        currentTaskClass = if (cmd.getType() == ActionTask::class) cmd::class else cmd.getType()
    }

    /** True while commands wait in the queue. */
    fun isBusy(): Boolean = !isEmpty

    fun current(): ActionTask = current

    /** Drops every queued command. */
    fun clear() {
        removeMatching()
    }

    fun removeIf(predicate: (ActionTask) -> Boolean) = removeMatching(predicate)
}
