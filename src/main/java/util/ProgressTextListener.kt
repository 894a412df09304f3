/*
 * Shows each store state on a TextView, switching to the UI thread because the poller publishes
 * from a background thread. A state that is not a ProgressState fails the cast.
 */
package util

import android.app.Activity
import android.widget.TextView
import store.StoreListener

class ProgressTextListener(val activity: Activity, val textView: TextView, val id: Int) : StoreListener {
    override fun onStateChanged(state: Any) {
        activity.runOnUiThread { textView.text = (state as ProgressState).progressText }
    }
}
