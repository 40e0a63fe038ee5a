// Stand-in for the app that loads and shows the landscape (the host start): it builds the engine stand-ins and the
// landscape context (season, weather, wind, time), creates the VillageLandscape, runs its load tasks, attaches it,
// advances the ticker in fixed frames of simulated time (no sleeping), delivers the commands of its command line and
// prints the engine log, the actions offered and each actor script's start and finish; at the end one line per named
// Spine actor (characters and props). Command line: [--seconds N] [--season summer|autumn|winter|spring]
// [--wind M_PER_S] [--rain] [--test-mode] [--flag NAME]... [COMMAND...],
// a COMMAND being a scenario id, key:CODE, shot:ID, track:ID or tap:ACTOR_NAME, delivered in order after attach.
package host

import actors.Actor
import app.landscape.script.ActorScript
import app.landscape.script.VillageLandscape
import landscape.LandscapeContext
import resource.ResourceLoadTask
import rs.lib.mp.gl.actor.ScriptBaseOf
import rs.lib.mp.gl.actor.SpineActor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyboardEvent
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import scripting.Script
import time.Timeline
import util.Clock
import util.Settings
import java.util.Properties
import yo.lib.mp.model.landscape.LandscapeInfo

class VillageHost(args: Array<String>) {
    var seconds = 60
    var season = "summer"
    var wind = 2f
    var rain = false
    var testMode = false
    val flags = ArrayList<String>()
    val commands = ArrayList<String>()
    /** Every actor script's start, finish and cancel so far: "name start|finish|cancel". */
    val scriptLog = ArrayList<String>()

    val renderer = PixiRenderer()
    val stage = Stage(renderer)
    val context = LandscapeContext()
    val landscape = VillageLandscape()

    init {
        val rest = args.iterator()
        while (rest.hasNext()) {
            when (val arg = rest.next()) {
                "--seconds" -> seconds = rest.next().toInt()
                "--season" -> season = rest.next()
                "--wind" -> wind = rest.next().toFloat()
                "--rain" -> rain = true
                "--test-mode" -> testMode = true
                "--flag" -> flags.add(rest.next())
                else -> commands.add(arg)
            }
        }
    }

    /** Loads and attaches the village, then delivers the commands. */
    fun start() {
        val startTime = Clock.now()
        Clock.source = { startTime + Timeline.main.time }
        Script.trace = { script, what ->
            if (script is ScriptBaseOf<*>) {
                val line = "${scriptName(script)} $what"
                scriptLog.add(line)
                println("[${Timeline.main.time / 1000.0}s] script $line")
            }
        }
        stage.setSize(800f, 600f)
        Settings.testMode = testMode
        flags.forEach { landscape.info.setBoolean(it, true) }
        val model = context.model
        model.season.value = season
        model.time.value = NOON
        model.weather.wind.setSpeed(wind)
        context.setResourceTask(ResourceLoadTask().also { it.start() })
        val manifest = Properties()
        javaClass.getResourceAsStream("/$DIRECTORY/manifest.properties")!!.use { manifest.load(it) }
        landscape.info.manifest.actions = LandscapeInfo.Actions(manifest.getProperty("actions").split(','))
        landscape.init(context, renderer, DIRECTORY)
        val load = landscape.createLoadTask()
        load.start()
        while (!load.isFinished) advanceFrame()
        check(load.isSuccess) { "the village did not load: ${load.error}" }
        landscape.attach(stage)
        landscape.setPlay(true)
        println("actions: ${landscape.getActions().joinToString(" ")}")
        if (rain) {
            model.weather.current.rain.isActive = true
            model.weather.onChange.dispatch(null)
        }
        commands.forEach(::deliver)
    }

    fun deliver(command: String) {
        val (kind, id) = if (':' in command) command.split(':', limit = 2) else listOf("", command)
        when (kind) {
            "key" -> landscape.keyEvent(KeyboardEvent(0, id.toInt()))
            "shot" -> landscape.startVideoShot(id) {}
            "track" -> landscape.playTrack(id)
            "tap" -> (find(stage, id) as? Actor ?: error("no actor $id")).onTap.dispatch(RsMotionEvent(0, 0f, 0f))
            else -> landscape.runScenario(id)
        }
    }

    fun advanceFrame() {
        Timeline.main.advance(FRAME_MS)
        landscape.update()
    }

    fun run(seconds: Int) {
        repeat((seconds * 1000L / FRAME_MS).toInt()) { advanceFrame() }
    }

    /** The characters on the stage. */
    fun characters(): List<Actor> = spineActors().filterIsInstance<Actor>()

    /** The named Spine actors on the stage: characters and props. */
    fun spineActors(): List<SpineActor> = ArrayList<SpineActor>().also { collect(stage, it) }

    fun report(): List<String> = spineActors().map {
        val script = (it as? Actor)?.script?.let(::scriptName) ?: "-"
        val track0 = it.spineObject.state.getCurrent(0)?.animationName ?: "-"
        "${it.name} x=${it.worldX} z=${it.worldZ} visible=${it.isVisible} script=$script track0=$track0"
    }

    fun stop() {
        landscape.detach()
        landscape.dispose()
        Script.trace = null
    }

    private fun scriptName(script: Script): String {
        val actorName = ((script as? ScriptBaseOf<*>)?.actor as? DisplayObject)?.name
        val name = ((script as? ActorScript)?.id?.let { "$it:" } ?: "") + script.javaClass.simpleName
        return if (actorName == null) name else "$actorName/$name"
    }

    private fun collect(d: DisplayObject, out: MutableList<SpineActor>) {
        if (d is SpineActor && d.name != null) out.add(d)
        if (d is Container) d.children.forEach { collect(it, out) }
    }

    private fun find(d: DisplayObject, name: String): DisplayObject? {
        if (d.name == name) return d
        if (d is Container) d.children.forEach { c -> find(c, name)?.let { return it } }
        return null
    }

    companion object {
        const val FRAME_MS = 40L
        const val DIRECTORY = "landscape/village"
        /** 2026-06-15 12:00 model time. */
        const val NOON = 1781524800000L
    }
}

fun main(args: Array<String>) {
    val host = VillageHost(args)
    host.start()
    host.run(host.seconds)
    host.report().forEach(::println)
    host.stop()
}
