// Stand-in for the host's posted job (i5.Task): a block the host runs when it takes the job from its queue.
package i5

class Task(private val block: () -> Unit) {
    fun run() {
        block()
    }
}
