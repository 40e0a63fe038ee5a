/*
 * Sends app-widget broadcasts to MainWidgetProvider under Robolectric and checks the effects on
 * the YoHost registry and widget manager. setUp installs the shared singletons, clears static
 * caches, marks the host ready and binds widget ids 7 and 8 to the provider. send broadcasts an
 * intent and then drains the main looper, so the receiver has already run when the asserts follow.
 * The tests cover update creating and then refreshing controllers, the host-ready gate, options
 * changes, deletion and removal, and taps that depend on cached location info.
 */
package app.widget2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import j9.LocationInfoCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.PlatformInfo
import log.Logger
import u9.YoHost
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class WidgetProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val provider = ComponentName(context, MainWidgetProvider::class.java)
    private val host = YoHost()
    private val registry = host.registry()
    private val manager = host.managers().getWidgetManager()

    @Before
    fun setUp() {
        PlatformInfo.instance = PlatformInfo(context)
        YoHost.instance = host
        Logger.instance = Logger()
        // LocationInfoCache.infos and DownloadLocationInfoWorker.queued are static. Without
        // clearing them, one test's cache entry or queued download would change the counts
        // asserted in another.
        LocationInfoCache.infos.clear()
        DownloadLocationInfoWorker.queued.clear()
        registry.hostReady = true
        // Binding both ids to the provider in the shadow AppWidgetManager gives the update
        // broadcast registered widget ids to work on.
        for (id in intArrayOf(7, 8)) shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, provider)
    }

    // The launcher's broadcast: by action through the manifest's filter, or addressed to the provider.
    private fun send(action: String, explicit: Boolean = true, fill: Intent.() -> Unit) {
        val intent = Intent(action).apply(fill)
        if (explicit) intent.component = provider
        context.sendBroadcast(intent)
        // Robolectric runs broadcast receivers on the main looper. Idling it delivers the
        // broadcast before send returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The update is sent without a component, so it must reach the provider through its manifest
     * filter. It carries both bound ids in one broadcast.
     */
    private fun update() = send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, explicit = false) {
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7, 8))
    }

    @Test
    fun updateCreatesAndLoadsControllersThenRefreshesThem() {
        update()
        assertEquals(listOf(7, 8), registry.controllers.keys.toList())
        val first = registry.findController(7)!!
        assertEquals(0, first.providerId)
        assertEquals(1, first.loadCount)
        // One update for two widgets loads each controller once but commits the manager only once
        // for the whole batch.
        assertEquals(1, manager.commitCount)
        val view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(8) as TextView
        assertEquals("widget 8", view.text.toString())

        // A second update reuses the same controller and does not load it again. refreshCount
        // reaches 2, so the first update also counted a refresh, and the manager commits once
        // more.
        update()
        assertEquals(first, registry.findController(7))
        assertEquals(1, first.loadCount)
        assertEquals(2, first.refreshCount)
        assertEquals(2, manager.commitCount)
    }

    @Test
    fun nothingHappensBeforeTheHostIsReady() {
        // While hostReady is false, an update creates no controller and commits nothing.
        registry.hostReady = false
        update()
        assertTrue(registry.controllers.isEmpty())
        assertEquals(0, manager.commitCount)
    }

    @Test
    fun optionsChangeReachesTheController() {
        update()
        // The options broadcast names only widget 7, so widget 8 keeps null options.
        sendOptions(110, 250, 40, 120)
        val got = registry.findController(7)!!.options!!
        assertEquals(listOf(110, 250, 40, 120), listOf(got.minWidth, got.maxWidth, got.minHeight, got.maxHeight))
        assertNull(registry.findController(8)!!.options)

        // Options that arrive while the host is not ready are dropped.
        registry.hostReady = false
        sendOptions(220, 500, 80, 240)
        // The stored options still equal the first set, so the second set of sizes was not
        // applied.
        assertEquals(got, registry.findController(7)!!.options)
    }

    /**
     * Packs the four size bounds into an options Bundle and sends it explicitly to widget 7.
     */
    private fun sendOptions(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int) {
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight)
        }
        send(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
        }
    }

    @Test
    fun deleteAndRemoveActionDisposeAndUnregister() {
        update()
        val seven = registry.findController(7)!!
        val eight = registry.findController(8)!!
        // YoModel.options is shared, so its save count is read before the deletes and compared as
        // a difference.
        val saves = YoModel.options.saveCount
        // The platform delete action and the app's own remove action take the same path. Each
        // disposes the controller, unregisters it from the manager and host, commits and saves.
        // After the update's commit, the two broadcasts bring commits to 3 and saves up by 2.
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7) }
        send("yo.widget.ACTION_REMOVE_WIDGET") { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8) }
        assertTrue(registry.controllers.isEmpty())
        assertTrue(seven.disposed && eight.disposed)
        assertEquals(listOf(7, 8), manager.unregistered)
        assertEquals(listOf<Any>(seven, eight), host.unregisteredWidgets)
        assertEquals(3, manager.commitCount)
        assertEquals(saves + 2, YoModel.options.saveCount)

        // An id without a controller is skipped; the batch is still committed and saved.
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7) }
        // Deleting 7 again finds no controller, yet it still adds one commit (4) and one save.
        assertEquals(4, manager.commitCount)
        assertEquals(saves + 3, YoModel.options.saveCount)
    }

    @Test
    fun intentIsProcessedOnlyWhenLocationInfoIsCached() {
        update()
        val controller = registry.findController(7)!!
        // The widget model now points at an id for which LocationInfoCache holds no entry yet.
        controller.widgetModel.info().location = "2643743"
        // Without cached info, the tap never reaches the controller. The provider tags the log
        // with the id, logs one IllegalStateException and queues one download of that id paired
        // with WidgetProvider.
        send("yo.widget.ACTION_TAP") { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7) }
        assertTrue(controller.intents.isEmpty())
        assertEquals("2643743", Logger.instance.tags["resolvedId"])
        assertEquals(IllegalStateException::class.java, Logger.instance.exceptions.single().javaClass)
        assertEquals(listOf("2643743" to "WidgetProvider"), DownloadLocationInfoWorker.queued)

        // Once the cache holds the id, the same tap reaches the controller as its only intent, no
        // further download is queued, and the controller stays alive.
        LocationInfoCache.infos["2643743"] = LocationInfoCache.LocationInfo("2643743")
        send("yo.widget.ACTION_TAP") { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7) }
        assertEquals("yo.widget.ACTION_TAP", controller.intents.single().action)
        assertEquals(1, DownloadLocationInfoWorker.queued.size)
        assertFalse(controller.disposed)
    }
}
