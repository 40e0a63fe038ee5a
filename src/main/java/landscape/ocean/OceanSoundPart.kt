/*
 * Plays three looping ocean sounds whose volumes are mixed from wave intensity derived from wind
 * speed. Loops pause whenever the part is not visible. The part listens to landscape changes only
 * while it is both active and visible, and each change remixes the volumes. The companion builds
 * the load task for the three files and marks the sound pack as used when loading starts.
 */
package landscape.ocean

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import landscape.LandscapeContext
import resource.ResourcePackInfo
import rs.core.event.Event
import rs.core.file.Directory
import rs.core.task.TaskEvent
import sound.SoundLoadTask
import sound.SoundPart
import sound.SoundPlayback
import sound.SoundPool
import sound.SoundPoolRegistry
import util.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer

class OceanSoundPart (private val landscapeContext: LandscapeContext, private val loadTask: OceanLoopGroup) : SoundPart(landscapeContext.soundManager) {
    private val waveLoop: SoundPlayback
    private val surfLoop: SoundPlayback
    private val deepLoop: SoundPlayback

    init {
        // The loops are taken by position, so the load task must supply the wave, surf and deep
        // files in that order.
        this.waveLoop = loadTask.loops[0]
        this.surfLoop = loadTask.loops[1]
        this.deepLoop = loadTask.loops[2]
        this.waveLoop.setVolume(0f)
        this.surfLoop.setVolume(0f)
        this.deepLoop.setVolume(0f)
        this.waveLoop.setPaused(!isVisible())
        this.surfLoop.setPaused(!isVisible())
        this.deepLoop.setPaused(!isVisible())
    }

    private fun updatePlayState() {
        val shouldListen = isActive() && isVisible()
        // The bound reference ::onLandscapeEvent compares equal to itself on the same receiver, so
        // this check stops double adds and needless removes.
        if (shouldListen == landscapeContext.onChange.has(::onLandscapeEvent)) {
            return
        }
        if (shouldListen) {
            landscapeContext.onChange.addListener(::onLandscapeEvent)
        } else {
            landscapeContext.onChange.remove(::onLandscapeEvent)
        }
    }

    /**
     * Intensity is raised to the power 1.5. With no wind it is 0: wave 0.05, surf 0, deep 0. A raw
     * value of 0.63 gives about 0.5: wave about 0.01, surf 0.12, deep 0.05. At 1: wave 0, surf 0,
     * deep 0.5.
     */
    private fun updateVolumes() {
        val weather = landscapeContext.getModel().weather
        var intensity = 0.0f
        if (weather.wind.isProvided()) {
            intensity = OceanPart.waveIntensity(weather.wind.getSpeed())
        }
        intensity = intensity.toDouble().pow(1.5).toFloat()
        val midWeight = 1.0f - abs(intensity - 0.5f) * 2.0f
        val edgeWeight = (1.0f - midWeight * 0.8f) * 0.5f
        // The nested min and max keep the last factor between 0.5 and 1. It reaches 1 once
        // intensity is at least 0.1.
        this.waveLoop.setVolume((1.0f - intensity) * edgeWeight * 0.2f * max(min(max(10.0f * intensity, 0.0f), 1.0f), 0.5f))
        this.surfLoop.setVolume((0.5f * midWeight) * 0.8f * 0.3f)
        this.deepLoop.setVolume(edgeWeight * intensity * 1.0f)
    }

    override fun release() {
        this.waveLoop.dispose()
        this.surfLoop.dispose()
        this.deepLoop.dispose()
        landscapeContext.onChange.remove(::onLandscapeEvent)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        this.waveLoop.setPaused(!visible)
        this.surfLoop.setPaused(!visible)
        this.deepLoop.setPaused(!visible)
        updatePlayState()
        if (visible && isActive()) {
            updateVolumes()
        }
    }

    override fun onActiveChanged(active: Boolean) {
        if (active && isVisible()) {
            updateVolumes()
        }
        // Each loop refreshes its own state before its pause flag is set again from visibility.
        this.waveLoop.updateState()
        this.surfLoop.updateState()
        this.deepLoop.updateState()
        this.waveLoop.setPaused(!isVisible())
        this.surfLoop.setPaused(!isVisible())
        this.deepLoop.setPaused(!isVisible())
        updatePlayState()
    }

    fun onLandscapeEvent(event: Event) {
        updateVolumes()
    }

    /**
     * Loads the three playbacks and keeps them in `loops` for the part to read.
     */
    class OceanLoopGroup (pool: SoundPool, dir: Directory, val loops: Array<SoundPlayback>) : SoundLoadTask(pool, dir, loops)

    companion object {
        fun create(landscapeContext: LandscapeContext, dir: Directory): OceanLoopGroup {
            // Throws IllegalStateException if the landscape has no sound manager.
            val pool = SoundPoolRegistry.getPool(checkNotNull(landscapeContext.soundManager))
            val loadTask = OceanLoopGroup(pool, dir, arrayOf(
                pool.createPlayback(dir.getPath() + "/ocean1.ogg"),
                pool.createPlayback(dir.getPath() + "/ocean2.ogg"),
                pool.createPlayback(dir.getPath() + "/ocean3.ogg")
            ))
            // The usage mark runs when loading starts, not when the task is created.
            loadTask.onStartSignal.connect { onLoadStart(it) }
            return loadTask
        }

        private fun onLoadStart(task: TaskEvent) {
            markPackUsage()
        }

        private fun markPackUsage() {
            // The thread check comes before the usage mark is written to the appdata repository.
            Clock.getThreadController().checkThread()
            // one week
            YoModel.appdataRepo.markFileUsage("water/ocean_sound_pack_0", 604800000L)
        }

        fun createPackInfo(): ResourcePackInfo {
            // Describes the ocean sound pack: version 0, fetched from the appdata server's water
            // path and kept under appdata/water.
            return ResourcePackInfo("ocean_sound_pack", 0, AppdataServer.SERVER_URL + "/water", "appdata/water")
        }
    }
}
