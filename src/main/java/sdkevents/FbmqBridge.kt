/*
 * Exposes a pixel-event interface to page JavaScript. Each event is logged on a single background
 * executor, which SdkCore recreates after it has been shut down.
 */
package sdkevents

import android.content.Context
import android.webkit.JavascriptInterface
import logging.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FbmqBridge(val context: Context) {

    @JavascriptInterface
    fun sendEvent(pixelId: String, eventName: String, json: String) {
        SdkCore.logEvent(pixelId, eventName, json)
    }

    @JavascriptInterface
    fun getProtocol() = "fbmq-0.1"
}

object SdkCore {
    var executor: ExecutorService? = null

    @Synchronized
    fun logEvent(pixelId: String, eventName: String, json: String) {
        // Synchronized, so two concurrent calls cannot each create an executor. A shut-down
        // executor is replaced, so events sent after shutdown are still logged.
        val current = executor?.takeIf { !it.isShutdown } ?: Executors.newSingleThreadExecutor()
        executor = current
        current.execute { Logger.info(WebViewSupport.tag, "pixel $pixelId event $eventName: $json") }
    }
}

class WebViewSupport {
    companion object {
        /**
         * The log tag is this class's simple name, "WebViewSupport".
         */
        val tag: String = WebViewSupport::class.java.simpleName
    }
}
