package village

import host.VillageHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.gl.actor.SpineActor

class VillageLifeTest {
    /**
     * Each test builds and starts its own host.
     */
    private fun start(vararg args: String) = VillageHost(arrayOf(*args)).also { it.start() }

    @Test
    fun villageLivesByItself() {
        val host = start()
        // The horse may begin with an idle pause of up to 240 s.
        host.run(300)
        for (name in listOf("grandpa", "grandma", "dog", "cat", "horse", "cow", "tractor")) {
            // Each actor needs at least one log line that starts with its name and a slash and
            // ends in " start".
            assertTrue(name, host.scriptLog.any { it.startsWith("$name/") && it.endsWith(" start") })
        }
        // Within the 300 s, at least one grandpa scene must also finish.
        assertTrue(host.scriptLog.any { it.startsWith("grandpa/") && it.endsWith(" finish") })
        host.stop()
    }

    @Test
    fun windSwaysTheTreeAndPlaysItsStormLoop() {
        val host = start("--wind", "12")
        val life = host.landscape.life
        val storm = life.container().getChildByName("tree_add_spn") as SpineActor
        assertEquals("autumn_storm_leaf2", storm.spineObject.state.getCurrent(0)?.animationName)
        // Checked with no frame run, so the wind given on the command line must take effect during
        // load.
        assertEquals(-0.64f, life.treeSpine!!.state.getCurrent(1)!!.alpha, 0.01f)
        // A calm spell ends the loop; the same storm coming back starts it again.
        fun blow(speed: Float) {
            host.context.model.weather.wind.setSpeed(speed)
            // The sky's change signal is what makes the scene notice the new wind; 3 s then lets
            // it react.
            host.context.sky.onChange.dispatch()
            host.run(3)
        }
        blow(0f)
        blow(12f)
        assertEquals(true, storm.spineObject.state.getCurrent(0)?.loop)
        host.stop()
    }

    @Test
    fun rainReachesTheScenesThatListen() {
        // Without rain grandpa sunbathes for two minutes; the rain action (8 s after the rain starts)
        // sends him home.
        val host = start("--rain", "sunbathe")
        // 60 s is well under the two minutes of sunbathing, so the finish can only come from the
        // rain.
        host.run(60)
        assertTrue(host.scriptLog.contains("grandpa/grandpa_sunbathe:GrandpaSunbathe finish"))
        host.stop()
    }

    @Test
    fun detachAndDisposeReleaseEverythingOnce() {
        val host = start("milk")
        host.run(20)
        val characters = host.characters()
        host.stop()
        // After stop, the stage must be empty and every character disposed, with its script
        // cleared.
        assertEquals(0, host.stage.children.size)
        assertTrue(characters.all { it.isDisposed && it.script == null })
        // A second dispose after stop must not fail.
        host.landscape.dispose()
    }
}
