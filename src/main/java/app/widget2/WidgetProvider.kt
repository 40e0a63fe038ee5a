/*
 * Handles app widget broadcasts for one provider id by posting each callback's work as a task on
 * the shared host, where controllers are looked up in the host registry by widget id. On update,
 * missing controllers are created and then refreshed or asked to load. On an options change, the
 * new Bundle is passed to an existing controller. On deletion, controllers are removed, disposed
 * and unregistered, and then the widget manager is committed and options are saved once. Any other
 * broadcast reaches a controller only if its location info is cached; otherwise a download is
 * queued.
 */
package app.widget2

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import i5.Task
import j9.LocationInfoCache
import log.Logger
import u9.YoHost
import w5.DebugLog
import platform.PlatformInfo
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel

/**
 * Subclasses supply the providerId that handleUpdate passes on whenever it creates a controller.
 */
abstract class WidgetProvider protected constructor(private val providerId: Int) : AppWidgetProvider() {

    companion object {
        private val widgetKinds = arrayOf(
            "empty",
            "mini",
            "nano",
            "forecast",
            "inspector",
            "clock",
            "clock_small",
        )

        fun getWidgetKinds(): Array<String> {
            return widgetKinds
        }
    }

    init {
        if (DebugLog.enabled) {
            DebugLog.log("WidgetProvider(), providerId=" + this.providerId)
        }
    }

    /**
     * Does nothing until the registry reports the host ready, and ignores ids with no controller.
     * The four dimensions, read as 0 when absent, and the density are used only for the debug log;
     * the controller receives the raw Bundle.
     */
    fun handleOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int, newOptions: Bundle) {
        val registry = YoHost.instance.registry()
        if (!registry.isHostReady()) return

        val minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        val dm: DisplayMetrics = context.getResources().getDisplayMetrics()
        if (DebugLog.enabled) {
            DebugLog.log("onAppWidgetOptionsChanged(), minWidth=" + minWidth + ", maxWidth=" + maxWidth + ", minHeight=" + minHeight + ", maxHeight=" + maxHeight + ", density=" + dm.density)
        }

        val widgetController = registry.findController(widgetId)
        if (widgetController != null) {
            widgetController.updateOptions(newOptions)
        }
    }

    /**
     * A broadcast with no extras ends here, and a missing widget id reads as 0. The remove action,
     * compared without regard to case, is sent to onDeleted, which posts another task, and never
     * to a controller.
     */
    private fun handleReceiveAfterHostReady(context: Context, intent: Intent) {
        val host = YoHost.instance
        val registry = host.registry()
        val extras: Bundle = intent.extras ?: return
        val widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
        val removeAction = "yo.widget.ACTION_REMOVE_WIDGET"
        val intentAction = intent.action
        if (removeAction.equals(intentAction, ignoreCase = true)) {
            onDeleted(context, intArrayOf(widgetId))
            return
        }

        val widgetController = registry.findController(widgetId)
        DebugLog.log("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + widgetId + ", widgetController=" + widgetController)

        if (widgetController != null) {
            // If a controller's location info is not cached, the intent is dropped. The miss is
            // recorded with the id as a tag, and a download is enqueued when the id is non-null.
            val locationId = widgetController.widgetModel.info().locationId()
            val info = LocationInfoCache.find(locationId)
            if (info == null) {
                Logger.instance.setTag("resolvedId", locationId)
                Logger.instance.recordException(IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"))
                if (locationId != null) {
                    DownloadLocationInfoWorker.enqueue(locationId, "WidgetProvider")
                }
                return
            }
            widgetController.processIntent(intent)
        }
    }

    /**
     * Unlike update and options changes, this runs without checking whether the host is ready. For
     * each id in turn it removes the controller from the registry, disposes it, unregisters it
     * from the widget manager and, for hosted widgets, from the current host. The commit and
     * options save run once after the loop, even when every id was skipped.
     */
    fun handleDeleted(context: Context, appWidgetIds: IntArray) {
        if (DebugLog.enabled) {
            DebugLog.log("WidgetProvider.onDeleted()")
        }

        val host = YoHost.instance
        val widgetManager = host.managers().getWidgetManager()
        // An id with no controller is skipped; the other ids are still removed.
        for (widgetId in appWidgetIds) {
            if (DebugLog.enabled) {
                DebugLog.log("widget deleted, id=" + widgetId)
            }

            val registry = YoHost.instance.registry()
            val widgetController = registry.findController(widgetId)
            if (widgetController == null) {
                DebugLog.warn("WidgetProvider.onDeleted(), widgetController not found for id=" + widgetId + ", skipped")
                continue
            }

            registry.removeWidget(widgetId)
            widgetController.dispose()

            widgetManager.unregister(widgetId)
            if (widgetController is YoHost.HostedWidget) {
                YoHost.current().unregisterWidget(widgetController)
            }
        }
        widgetManager.commit()
        YoModel.options.save()
    }

    /**
     * When the host is not ready this task just returns, so the update is not retried here.
     */
    fun handleUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val registry = YoHost.instance.registry()
        val hostReady = registry.isHostReady()
        if (!hostReady) return

        if (DebugLog.enabled) {
            val host = YoHost.current()
            DebugLog.log("WidgetProvider.onUpdateAfterHostReady(), Host=" + host + ", appWidgetIds.length=" + appWidgetIds.size)
        }

        for (widgetId in appWidgetIds) {
            var widgetController = registry.findController(widgetId)
            if (widgetController == null) {
                // Controllers are created lazily on the first update for an id; if creation fails,
                // that id is skipped.
                widgetController = registry.createController(PlatformInfo.holder.get().platform(), providerId, widgetId)
                if (widgetController == null) {
                    DebugLog.log("widgetController is null, skipped")
                    continue
                }
            }

            // A ready controller is refreshed at once; one that is not ready gets requestLoad
            // instead.
            val isReady = widgetController.isReady()
            if (isReady) {
                widgetController.refreshNow()
            } else {
                widgetController.requestLoad()
                if (DebugLog.enabled) {
                    DebugLog.log("WidgetProvider.onUpdate(), widgetId=" + widgetId)
                }
            }
        }

        // A single commit after the loop covers every id in the batch, including the ones that
        // were skipped.
        YoHost.instance.managers().getWidgetManager().commit()
    }

    /**
     * This and the other overridden callbacks only post a task to the host, so the work runs after
     * the callback has returned.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        YoHost.instance.postTask(Task { handleOptionsChanged(context, appWidgetManager, appWidgetId, newOptions) })
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        YoHost.instance.postTask(Task { handleDeleted(context, appWidgetIds) })
    }

    /**
     * Nothing is done when the first widget of this provider is added or the last one is removed.
     */
    override fun onDisabled(context: Context) {
    }

    override fun onEnabled(context: Context) {
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (DebugLog.enabled) {
            DebugLog.logFormat("WidgetProvider", "onReceive: %s", intent)
        }

        // super.onReceive dispatches the standard widget actions to onUpdate, onDeleted and the
        // other callbacks, which post their own tasks, so one broadcast can queue two tasks.
        super.onReceive(context, intent)
        YoHost.instance.postTask(Task { handleReceiveAfterHostReady(context, intent) })
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        YoHost.instance.postTask(Task { handleUpdate(context, appWidgetManager, appWidgetIds) })
    }
}
