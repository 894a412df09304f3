package com.melnovio.client

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.TextView
import com.tzmecg.yvmys1601.uupj.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.PrefsStore

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun clipboard(text: String) = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("", text))

    @Test
    fun startLoadsTheLobbyOfTheServedConfigWithTheClipboardsTracking() {
        val server = serve("/config.json" to config())
        try {
            clipboard("fbclid=f1&click_id=c1")
            val controller = launch()
            val activity = controller.get()
            val webView = shadowOf(activity.webView)
            assertEquals("v1.0.0", activity.findViewById<TextView>(R.id.tv_version).text.toString())
            val userAgent = activity.webView.settings.userAgentString
            assertTrue(userAgent, userAgent.endsWith("speed/1.0.0") && !userAgent.contains("; wv"))
            for (name in listOf("Android", "jsBridge", "1001fbmq_")) assertNotNull(name, webView.getJavascriptInterface(name))
            controller.windowFocusChanged(true)
            waitFor { webView.lastLoadedUrl != null && PrefsStore.getPrefs().contains("configData") }
            assertEquals("$LOBBY/?&fbclid=f1&click_id=c1", webView.lastLoadedUrl)
            assertEquals(config(), PrefsStore.getPrefs().getString("configData", ""))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun withNoConfigAndNothingCachedNothingIsLoaded() {
        val controller = launch()
        controller.windowFocusChanged(true)
        waitFor { controller.get().urlUpdateEnabled }
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(controller.get().webView).lastLoadedUrl)
        assertFalse(PrefsStore.getPrefs().contains("configData"))
    }
}
