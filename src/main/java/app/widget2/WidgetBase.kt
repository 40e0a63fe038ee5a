/*
 * Lets subclasses react to activation, refresh requests and view updates through three hooks;
 * activate sets the protected active flag before it calls its hook.
 */
package app.widget2

import android.widget.RemoteViews
import yo.widget.WidgetController

abstract class WidgetBase(
    protected var host: WidgetController
) {
    protected var active = false

    fun activate() {
        active = true
        onActivate()
    }

    fun refresh() {
        onRefresh()
    }

    fun updateViews(views: RemoteViews) {
        onApplyViews(views)
    }

    protected abstract fun onActivate()

    protected abstract fun onRefresh()

    protected abstract fun onApplyViews(views: RemoteViews)
}
