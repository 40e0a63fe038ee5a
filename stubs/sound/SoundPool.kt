// Stand-in for the engine's sound pool (sound.SoundPool): the playbacks made from one sound manager.
package sound

class SoundPool(private val manager: SoundManager) {
    val playbacks = ArrayList<SoundPlayback>()

    fun createPlayback(path: String): SoundPlayback = manager.getSound(path).also { playbacks.add(it) }
}
