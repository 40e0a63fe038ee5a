/*
 * Starts VillageHost with shot, track and season arguments and checks what each sets up. That
 * covers grandpa's pose in the summer shot and which actors the new-year shot shows, read from the
 * host's text report. It also covers the scenes and leaf fall each seasonal track starts, and the
 * actions the landscape offers in each season.
 */
package village

import host.VillageHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ShotsAndTracksTest {
    @Test
    fun summerShotPosesGrandpaAsleepOnTheBench() {
        val host = VillageHost(arrayOf("shot:village_summer"))
        host.start()
        val grandpa = host.characters().first { it.name == "grandpa" }
        assertTrue(grandpa.isVisible)
        // The pose is read from grandpa's spine track 0 right after start, with no frames
        // advanced.
        assertEquals("bench/bench_sleep_start", grandpa.spineObject.state.getCurrent(0)?.animationName)
        host.stop()
    }

    @Test
    fun newYearShotInTestModeShowsTheSnowmanAndHidesTheTree() {
        val host = VillageHost(arrayOf("--test-mode", "--season", "winter", "shot:village_new_year"))
        host.start()
        val report = host.report()
        // Each report line begins with the object's name and a space and contains visible=true or
        // visible=false.
        assertTrue(report.any { it.startsWith("snowman_spn ") && "visible=true" in it })
        assertTrue(report.any { it.startsWith("tree_spn ") && "visible=false" in it })
        host.stop()
    }

    @Test
    fun seasonalTracksStartTheirScenes() {
        val summer = VillageHost(arrayOf("track:summer"))
        summer.start()
        assertTrue(summer.scriptLog.contains("grandpa/grandpa_fishing:GrandpaFishing start"))
        assertTrue(summer.scriptLog.contains("grandma/grandma_bench:GrandmaBench start"))
        // The summer track leaves leaf fall off, while the autumn track turns it on.
        assertEquals(false, summer.context.model.weather.leafFall.isEnabled)
        summer.stop()
        val autumn = VillageHost(arrayOf("--season", "autumn", "track:autumn"))
        autumn.start()
        assertEquals(true, autumn.context.model.weather.leafFall.isEnabled)
        // The autumn workout ends at home too.
        autumn.run(240)
        assertTrue(autumn.scriptLog.contains("grandpa/grandpa_workout:GrandpaWorkout finish"))
        autumn.stop()
    }

    @Test
    fun seasonsGateTheActionsOffered() {
        // Each season gets its own host, which reads the offered actions and stops before they are
        // returned.
        fun actions(season: String) = VillageHost(arrayOf("--season", season)).run {
            start()
            landscape.getActions().also { stop() }
        }
        val winter = actions("winter")
        val summer = actions("summer")
        assertTrue(winter.containsAll(listOf("ski", "skating", "snowman", "sleigh")) && "swim" !in winter)
        assertTrue(summer.containsAll(listOf("swim", "sunbathe", "scythe")) && "ski" !in summer)
    }
}
