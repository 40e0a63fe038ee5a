// Stand-in for the host's widget controller (yo.widget): keeps the widget's options and intents, loads it and draws it through AppWidgetManager.
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import app.widget2.WidgetOptions
import u9.YoHost

class WidgetController(private val context: Context, val providerId: Int, val widgetId: Int) : YoHost.HostedWidget {
    val widgetModel = WidgetModel()
    var options: WidgetOptions? = null
        private set
    val intents = ArrayList<Intent>()
    var loadCount = 0
        private set
    var refreshCount = 0
        private set
    var disposed = false
        private set

    fun updateOptions(bundle: Bundle) {
        options = WidgetOptions(bundle)
    }

    fun processIntent(intent: Intent) {
        intents.add(intent)
    }

    fun isReady(): Boolean = loadCount > 0

    fun requestLoad() {
        loadCount++
        refreshNow()
    }

    fun refreshNow() {
        val views = RemoteViews(context.packageName, android.R.layout.simple_list_item_1)
        views.setTextViewText(android.R.id.text1, "widget $widgetId")
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views)
        refreshCount++
    }

    fun dispose() {
        disposed = true
    }

    class WidgetModel {
        private val info = Info()

        fun info(): Info = info
    }

    class Info {
        var location: String? = null

        fun locationId(): String? = location
    }
}
