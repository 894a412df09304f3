/*
 * Checks that a launch with no server answering and caches cleared leaves the WebView without a
 * loaded URL.
 */
package com.melnovio.client

import android.os.Looper
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withNoConfigAndNothingCachedNothingIsLoaded() {
        val controller = launch()
        controller.windowFocusChanged(true)
        waitFor { controller.get().urlUpdateEnabled }
        // Gives work begun after URL updates are enabled time to post back before the final idle.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(controller.get().webView).lastLoadedUrl)
    }
}
