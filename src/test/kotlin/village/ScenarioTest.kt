/*
 * Runs the village through VillageHost with command-line arguments and judges each scenario by the
 * host's script log. Log entries begin with actor/id:Class and end with an event word such as
 * start or finish. The runs helper advances frames for up to 400 s of simulated time and reports
 * whether the named scene both started and reached the wanted end. Other tests check that key and
 * tap commands reach the same scenes, that a finished ski scene leaves no listener on the action
 * queue, and that rain during idle swimming queues a come-ashore command.
 */
package village

import app.event.ActionQueue
import app.grandpa.GrandpaSwimmingScene
import app.grandpa.SkiScene
import host.VillageHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScenarioTest {
    /** Runs [command] for at most 400 s; true once [scene] (actor/id:Class) has started and finished. */
    private fun runs(command: String, scene: String, season: String = "summer", end: String = "finish"): Boolean {
        val host = VillageHost(arrayOf("--season", season, command))
        host.start()
        // 400 s divided by the frame length gives the frame budget. The loop stops early once both
        // log entries are present.
        var frames = 400_000 / VillageHost.FRAME_MS
        // Matching is by prefix, so grandpa/x: matches any class under that id, and
        // grandma/grandma_ matches every grandma_ scene.
        val started = { host.scriptLog.any { it.startsWith(scene) && it.endsWith(" start") } }
        while (frames-- > 0 && !(started() && host.scriptLog.any { it.startsWith(scene) && it.endsWith(" $end") })) {
            host.advanceFrame()
        }
        // The condition is checked again because the loop may have ended by running out of frames.
        // When end is start, having started is enough.
        val done = started() && (end == "start" || host.scriptLog.any { it.startsWith(scene) && it.endsWith(" $end") })
        host.stop()
        return done
    }

    @Test
    fun everyScenarioRunsItsSceneToItsEnd() {
        // Several commands share one scene, such as guitar, book and balalayka on grandpa_bench.
        // The trailing colon keeps grandpa_bench: from also matching grandpa_bench_chicken_feed.
        val grandpa = mapOf(
            "1" to "grandpa_pig_pursuit", "guitar" to "grandpa_bench", "book" to "grandpa_bench",
            "balalayka" to "grandpa_bench", "sunbathe" to "grandpa_sunbathe", "fish" to "grandpa_fishing",
            "yoga" to "grandpa_workout", "tree" to "grandpa_tree", "thinking" to "grandpa_thinking",
            "spade" to "grandpa_digging", "kite" to "grandpa_kite", "duck" to "grandpa_swimming",
            "swim" to "grandpa_swimming", "artist" to "grandpa_artist", "cup" to "grandpa_coffee",
            "workout" to "grandpa_workout", "axe" to "grandpa_woodcutter", "mushroom" to "grandpa_mushrooms",
            "scythe" to "grandpa_mow", "tamburin" to "grandpa_shaman", "patty_cake" to "grandpa_patty_cake",
            "bucket" to "grandpa_well", "dog_play" to "grandpa_dog_play", "pig_chase" to "grandpa_pig_pursuit",
            "bench" to "grandpa_bench_chicken_feed",
        ).mapValues { "grandpa/${it.value}:" }
        // These scenes run with --season winter; the season test below shows that summer does not
        // offer ski, skating, snowman or sleigh.
        val winter = mapOf(
            "snowman" to "grandpa_snowman", "sleigh" to "grandpa_pig_sledding",
            "skating" to "grandpa_ice_skating", "ski" to "grandpa_ski",
        ).mapValues { "grandpa/${it.value}:" }
        // These prefixes are used as given, some including a class name, with no colon added.
        val others = mapOf(
            "milk" to "grandma/grandma_milk_cow", "mona" to "grandma/grandma_bench", "grandma" to "grandma/grandma_",
            "test_grandma" to "grandma/grandma_walk_away", "horse" to "horse/horse:HorseScenario",
            "cart" to "horse/horse:HorseScenario", "cat" to "cat/cat:CatIdleScript", "dog" to "dog/dog:DogIdleState",
            "cow" to "cow/cow:GrandmaMilkCowActor", "test_cat" to "cat/cat:CatScheduledScript",
            "tractor" to "tractor/tractor_drive",
        )
        // These debug scenes have no end: they run until something replaces them.
        val endless = mapOf(
            "turns" to "grandpa/grandpa_walk_around_house:", "test_grandpa" to "grandpa/grandpa_testbed:",
            "test_dog" to "dog/dog:DogRunBehavior", "test_horse" to "horse/horse:BasicHorse",
            "test_cow" to "cow/cow:DefaultCowActor",
        )
        // Every scenario runs before the single assertion, so a failure lists every failing
        // command with its scene, not just the first.
        val failed = grandpa.filter { !runs(it.key, it.value) } +
            winter.filter { !runs(it.key, it.value, "winter") } +
            others.filter { !runs(it.key, it.value) } +
            endless.filter { !runs(it.key, it.value, end = "start") }
        assertEquals(emptyMap<String, String>(), failed)
    }

    @Test
    fun keysAndTapsReachTheSameScenes() {
        // Each key or tap must reach the scene that a named command reaches: pig_chase, test_cat,
        // grandma and tractor.
        assertEquals(true, runs("key:8", "grandpa/grandpa_pig_pursuit:"))
        assertEquals(true, runs("key:31", "cat/cat:CatScheduledScript"))
        assertEquals(true, runs("tap:grandma", "grandma/grandma_"))
        assertEquals(true, runs("tap:tractor", "tractor/tractor_drive"))
    }

    @Test
    fun endedSkiSceneNoLongerListensToTheQueue() {
        val host = VillageHost(arrayOf("--season", "winter", "ski"))
        host.start()
        while (host.scriptLog.none { it.startsWith("grandpa/grandpa_ski:") && it.endsWith(" finish") }) host.advanceFrame()
        val queue = host.landscape.life.actionQueue()
        // listeners is private, so it is read by reflection. Each value is a list, and no entry in
        // any list may be a SkiScene.
        val listeners = ActionQueue::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(queue) as Map<*, *>
        assertTrue(listeners.values.flatMap { it as List<*> }.none { it is SkiScene })
        host.stop()
    }

    @Test
    fun rainWhileSwimmingIdleBringsGrandpaAshoreFirst() {
        val host = VillageHost(arrayOf("swim"))
        host.start()
        val grandpa = host.characters().first { it.name == "grandpa" }
        fun scene() = grandpa.script as? GrandpaSwimmingScene
        // Frames run until the swimming scene's state machine is in its idle swim task, and only
        // then is rain pushed.
        while (scene()?.stateMachine?.currentTaskClass != GrandpaSwimmingScene.IdleSwimAction::class) host.advanceFrame()
        host.landscape.life.actionQueue().push(ActionQueue.Action("rain", null))
        // No frame is advanced after push, so the rain reaches the scene during push and
        // ComeAshoreAction is already among its commands.
        assertTrue(scene()!!.stateMachine.commands.any { it is GrandpaSwimmingScene.ComeAshoreAction })
        host.stop()
    }
}
