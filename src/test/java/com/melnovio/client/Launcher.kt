package com.melnovio.client

import android.view.View
import android.widget.TextView
import com.tzmecg.yvmys1601.uupj.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start (not part of `mvn test`): needs the config stand-in served on 127.0.0.1:8107. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val controller = launch()
        controller.windowFocusChanged(true)
        val activity = controller.get()
        val webView = shadowOf(activity.webView)
        waitFor { webView.lastLoadedUrl != null }
        println("screen: start page " + (if (activity.startPage.visibility == View.VISIBLE) "shown" else "hidden") +
            ", version '" + activity.findViewById<TextView>(R.id.tv_version).text +
            "', progress '" + activity.findViewById<TextView>(R.id.tv_current_progress).text + "'")
        println("WebView loaded: " + webView.lastLoadedUrl)
    }
}
