/*
 * WebView callbacks for the main activity. Downloads are handed to the activity, and page-finished
 * events notify it for the main view only. The chrome client handles file choosing, camera
 * permission and popup windows. Requests that wait on the user or a permission are parked on the
 * activity, in filePathCallback or pendingPermissionRequest, under request codes 888 and 1002, and
 * are completed from the activity's result handlers.
 */
package core

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melnovio.client.CCMainActivity
import com.melnovio.client.SpWebView

class DownloadListenerImpl(val activity: CCMainActivity, val id: Int) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        activity.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
    }
}

class WebViewClientImpl(val id: Int, val activity: CCMainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        // Only page loads in the main view notify the activity.
        if (view === activity.webView) CCMainActivity.onMainPageShown(activity)
    }
}

class WebChromeClientImpl(val id: Int, val activity: CCMainActivity) : WebChromeClient() {

    override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>, params: FileChooserParams?): Boolean {
        // Returning true below promises the callback will be invoked, so the activity holds it
        // until the chooser result arrives.
        activity.filePathCallback = callback
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        activity.startActivityForResult(Intent.createChooser(intent, null), 888)
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Once CAMERA is held, every resource the page asked for is granted.
            request.grant(request.resources)
        } else {
            activity.pendingPermissionRequest = request
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 1002)
        }
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // The popup gets JavaScript and this chrome client, so it can open its own popups and
        // choosers. It gets a plain WebViewClient, so its page loads never reach onMainPageShown.
        val child = SpWebView(activity)
        child.settings.javaScriptEnabled = true
        child.webViewClient = WebViewClient()
        child.webChromeClient = this
        activity.rootLayout.addView(child, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        (resultMsg.obj as WebView.WebViewTransport).webView = child
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView) {
        // Removing the view from the layout is the only cleanup done here.
        activity.rootLayout.removeView(window)
    }
}
