/*
 * Holds activity-result callbacks keyed by request code, and each registered callback receives the
 * result code and data for its own code.
 */
package sdkinternal

import android.content.Intent

interface ActivityResultCallback {
    fun handleResult(resultCode: Int, data: Intent?)
}

class ActivityResultDispatcher {
    val handlers = HashMap<Int, ActivityResultCallback>()

    companion object {
        val lock = Any()
        val pendingHandlers = HashMap<Int, ActivityResultCallback>()
    }
}
