// Stand-in for the host app's platform info: the Android context the app runs in, set by the host at start.
package platform

import android.content.Context
import java.util.function.Supplier

class PlatformInfo(val context: Context) {
    /** The platform widgets are created on: the app's Android context. */
    fun platform(): Context = context

    companion object {
        @JvmStatic
        lateinit var instance: PlatformInfo

        /** Hands out the platform info the host set at start. */
        val holder = Supplier { instance }
    }
}
