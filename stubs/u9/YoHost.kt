// Stand-in for the app that hosts the widgets (u9.YoHost): its widget registry, widget manager and task queue on the main looper.
package u9

import android.content.Context
import android.os.Handler
import android.os.Looper
import i5.Task
import yo.widget.WidgetController

class YoHost {
    private val registry = Registry()
    private val managers = Managers()
    val unregisteredWidgets = ArrayList<HostedWidget>()

    fun registry(): Registry = registry

    fun managers(): Managers = managers

    fun postTask(task: Task) {
        // Posted jobs run in order when the main looper gets to them.
        Handler(Looper.getMainLooper()).post { task.run() }
    }

    fun unregisterWidget(widget: HostedWidget) {
        unregisteredWidgets.add(widget)
    }

    /** A widget the host keeps a registration of. */
    interface HostedWidget

    class Registry {
        var hostReady = false
        val controllers = LinkedHashMap<Int, WidgetController>()

        fun isHostReady(): Boolean = hostReady

        fun findController(id: Int): WidgetController? = controllers[id]

        fun createController(platform: Context, providerId: Int, widgetId: Int): WidgetController? {
            val controller = WidgetController(platform, providerId, widgetId)
            controllers[widgetId] = controller
            return controller
        }

        fun removeWidget(id: Int) {
            controllers.remove(id)
        }
    }

    class Managers {
        private val widgetManager = WidgetManager()

        fun getWidgetManager(): WidgetManager = widgetManager
    }

    class WidgetManager {
        val unregistered = ArrayList<Int>()
        var commitCount = 0
            private set

        fun unregister(id: Int) {
            unregistered.add(id)
        }

        fun commit() {
            commitCount++
        }
    }

    companion object {
        lateinit var instance: YoHost

        fun current(): YoHost = instance
    }
}
