// Stand-in for Adjust's web bridge (not served here; an ad service is not rebuilt): it adds an
// `AdjustBridge` object to the WebView and takes it away again on unregister.
package com.adjust.sdk.webbridge

import android.app.Application
import android.webkit.WebView

object AdjustBridge {
    private var webView: WebView? = null

    fun registerAndGetInstance(application: Application, webView: WebView): AdjustBridge {
        this.webView = webView
        webView.addJavascriptInterface(this, "AdjustBridge")
        return this
    }

    fun unregister() {
        webView?.removeJavascriptInterface("AdjustBridge")
        webView = null
    }
}
