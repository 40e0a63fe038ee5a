// Stand-in for the engine's sound manager (sound): makes a playback for a sound file path, relative to the
// landscape's sound folder, and keeps the playbacks it made.
package sound

class SoundManager {
    val sounds = ArrayList<SoundPlayback>()

    fun getSound(path: String): SoundPlayback = SoundPlayback(path).also { sounds.add(it) }
}
