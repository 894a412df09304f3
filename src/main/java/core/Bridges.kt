/*
 * JavaScript interfaces exposed by the main WebView. AndroidBridge handles image saving and app
 * downloads, and JsBridge forwards bridge messages to MessageRouter. Methods marked
 * @JavascriptInterface run on a WebView background thread, so work that touches views is moved to
 * the UI thread.
 */
package core

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import bridge.BridgeRouterHolder
import com.melnovio.client.CCMainActivity

class AndroidBridge(val activity: CCMainActivity) {

    @JavascriptInterface
    fun getBase64FromBlobData(data: String) {
        activity.downloadImageFromUrl(data)
    }

    @JavascriptInterface
    fun saveImage(url: String) {
        // Android 13 and later need READ_MEDIA_IMAGES, and older versions need
        // WRITE_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            activity.downloadImageFromUrl(url)
        } else {
            CCMainActivity.handlePermissionDenied(activity, "Allow access to photos to save images", permission)
            // The URL is kept so that the result for request code 1001 can resume the save once
            // permission is granted.
            activity.pendingDownloadUrl = url
            ActivityCompat.requestPermissions(activity, arrayOf(permission), 1001)
        }
    }

    @JavascriptInterface
    fun downloadApp(url: String) {
        activity.downloadUrl = url
        activity.runOnUiThread { activity.requestRequiredPermissions() }
    }
}

class JsBridge(val activity: CCMainActivity) {

    @JavascriptInterface
    fun postMessage(type: String, data: String) {
        // Dispatch runs on the UI thread, so handlers can change the window and read system
        // services from there.
        activity.runOnUiThread { BridgeRouterHolder.router.dispatch(type, data) }
    }
}
