// Stand-in for the host app's platform info: the Android context the app runs in, set by the host at start.
package platform

import android.content.Context

class PlatformInfo(val context: Context) {
    companion object {
        @JvmStatic
        lateinit var instance: PlatformInfo
    }
}
