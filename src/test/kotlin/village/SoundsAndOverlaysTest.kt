/*
 * Checks that a character's sound player sets pan from the character's x and lowers volume as z
 * grows. Also checks that debug overlays appear in the display tree only when their flags are set.
 * names walks the tree recursively and folds every name ending in _trace into trace, so one entry
 * stands for all actor traces.
 */
package village

import app.landscape.script.ActorScript
import host.VillageHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import sound.SoundPlayback

class SoundsAndOverlaysTest {
    /** The names in the display tree, an actor's trace ("<actor>_trace") counted as "trace". */
    private fun names(d: DisplayObject): List<String> =
        listOfNotNull(d.name?.replace(Regex(".*_trace$"), "trace")) + ((d as? Container)?.children?.flatMap(::names) ?: emptyList())

    @Test
    fun characterSoundsPanAndFadeWithWhereTheCharacterIs() {
        val host = VillageHost(arrayOf("guitar"))
        host.start()
        val sounds = host.context.soundManager!!.sounds
        // Frames run until the guitar loop plays, so the scene's sound player is active before
        // grandpa is moved.
        while (sounds.none { it.path.endsWith("guitar_loop.ogg") && it.isPlaying }) host.advanceFrame()
        val grandpa = host.characters().first { it.name == "grandpa" }
        val player = (grandpa.script as ActorScript).soundPlayer
        // Moves grandpa, then lets the player set pan and volume on a fresh playback. x of -100
        // and 100 at the same z must pan to opposite sides, and z 1900 must be quieter than z
        // 1218.
        fun at(x: Float, z: Float) = SoundPlayback("step").also {
            grandpa.worldX = x
            grandpa.worldZ = z
            player.applyPanAndVolume(it)
        }
        val left = at(-100f, 1218f)
        val right = at(100f, 1218f)
        val near = at(0f, 1218f)
        val far = at(0f, 1900f)
        assertTrue(left.pan < 0f && right.pan > 0f && far.volume < near.volume)
        host.stop()
    }

    @Test
    fun debugOverlaysShowOnlyWhenTheirFlagsAreSet() {
        val overlays = listOf("debug_node", "debug_edge", "debug_gride", "trace")
        val plain = VillageHost(arrayOf())
        plain.start()
        plain.run(30)
        // With no flags, none of the four overlay names may appear. With all three flags set, each
        // one must appear at least once.
        assertEquals(emptyList<String>(), names(plain.stage).filter { it in overlays })
        plain.stop()
        val debug = VillageHost(arrayOf("--flag", "show_nav_graph", "--flag", "show_debug_grid", "--flag", "show_actor_trace"))
        debug.start()
        debug.run(30)
        assertEquals(overlays.toSet(), names(debug.stage).filter { it in overlays }.toSet())
        debug.stop()
    }
}
