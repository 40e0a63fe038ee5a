/*
 * Builds a LandscapeSurfaceView on a Robolectric activity and calls its renderer's
 * onSurfaceCreated directly. The view must record the surface and dispatch onSurfaceCreated
 * exactly once, even after a pause and resume beforehand. After release, further calls must no
 * longer reach listeners.
 */
package app.photo

import android.app.Activity
import eraser.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.core.event.EventListener

@RunWith(RobolectricTestRunner::class)
class LandscapeSurfaceViewTest {
    @Test
    fun surfaceCreationReachesTheViewUntilReleased() {
        val view = LandscapeSurfaceView(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(view.renderer.stage is App)
        var dispatched = 0
        view.onSurfaceCreated.addListener(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                dispatched++
            }
        })
        view.onPause()
        view.onResume()

        view.renderer.onSurfaceCreated(null, null)
        assertTrue(view.surfaceCreated)
        assertEquals(1, dispatched)

        view.release()
        view.renderer.onSurfaceCreated(null, null)
        assertEquals(1, dispatched)
    }
}
