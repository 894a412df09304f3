/*
 * Small Runnables and listeners that act on CCMainActivity. ActivityTask picks an action by its
 * id, GoogleTokenTask hands a sign-in token to the page, JsResultCallback logs script results and
 * LongClickListener toasts the current URL.
 */
package core

import android.content.ClipboardManager
import android.view.View
import android.webkit.ValueCallback
import android.widget.Toast
import com.melnovio.client.CCMainActivity
import logging.Logger

class ActivityTask(val activity: CCMainActivity, val id: Int) : Runnable {
    override fun run() {
        when (id) {
            // Ids 0 and 5 both reload the activity's current URL.
            0, 5 -> activity.webView.loadUrl(activity.currentUrl)
            1 -> {
                activity.startPage.visibility = View.VISIBLE
                activity.startPage.bringToFront()
            }
            2 -> {
                // Runs off the UI thread after focus: the clipboard is readable only with focus.
                val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip
                if (clip != null && clip.itemCount > 0) {
                    // The clipboard text is parsed as query pairs, so "fbclid=f1&click_id=c1" sets
                    // two tracking fields.
                    TrackingParams.get().update(clip.getItemAt(0).coerceToText(activity).toString())
                }
                activity.urlUpdateEnabled = true
                activity.appendTrackingParams()
            }
            3 -> activity.startPage.visibility = View.GONE
        }
    }
}

class GoogleTokenTask(val activity: CCMainActivity, val token: String?, val id: Int) : Runnable {
    override fun run() {
        // The payload type 2 tags this token for the page, and the script's return value goes to
        // JsResultCallback to be logged.
        activity.webView.evaluateJavascript(
            "javascript:window.SpeedPackageThirdLoginCallback({type:2,payload:{access_token:'$token'}})",
            JsResultCallback(0)
        )
    }
}

class JsResultCallback(val id: Int) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Logger.info("JsResult", "script result: $value")
    }
}

class LongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        // The cast requires the view to belong to a CCMainActivity.
        Toast.makeText(v.context, (v.context as CCMainActivity).currentUrl, Toast.LENGTH_SHORT).show()
        // Returning true consumes the long press.
        return true
    }
}
