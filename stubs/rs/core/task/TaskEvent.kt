// Stand-in for the engine's task event (rs.core.task): tells which task started or finished.
package rs.core.task

import rs.core.event.Event

open class TaskEvent(val task: Task) : Event()
