// Stand-in for the host app's model (yo.lib.mp.model): the options it keeps; save() counts the saves, no file is written.
package yo.lib.mp.model

object YoModel {
    val options = Options()

    class Options {
        var saveCount = 0
            private set

        fun save() {
            saveCount++
        }
    }
}
