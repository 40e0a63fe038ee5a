// Stand-in for the engine's sound pool registry (sound.SoundPoolRegistry): one pool per sound manager.
package sound

object SoundPoolRegistry {
    private val pools = HashMap<SoundManager, SoundPool>()

    fun getPool(manager: SoundManager): SoundPool = pools.getOrPut(manager) { SoundPool(manager) }
}
