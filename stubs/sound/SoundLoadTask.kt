// Stand-in for the engine's sound load task (sound.SoundLoadTask): loads the sound files of a folder into the
// playbacks of a pool. It signals its start on onStartSignal; since no sound files ship, it then succeeds at once.
package sound

import rs.core.event.TypedSignal
import rs.core.file.Directory
import rs.core.task.Task
import rs.core.task.TaskEvent

open class SoundLoadTask(val pool: SoundPool, val dir: Directory, val playbacks: Array<SoundPlayback>) : Task() {
    val onStartSignal = TypedSignal<TaskEvent>()

    override fun doStart() {
        onStartSignal.dispatch(TaskEvent(this))
        finish()
    }
}
