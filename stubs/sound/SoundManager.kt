// Stand-in for the engine's sound manager (sound): makes a playback for a sound file path, relative to the
// landscape's sound folder.
package sound

class SoundManager {
    fun getSound(path: String): SoundPlayback = SoundPlayback(path)
}
