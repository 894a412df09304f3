/*
 * Shared state for one APK download. DownloadProgressPoller reads the manager, id and cancel flag,
 * and DownloadCompleteReceiver marks the task ready and calls attach to open the installer.
 */
package core

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import store.StoreHolder
import util.ProgressState

class DownloadTask {
    var url = ""
    var manager: DownloadManager? = null
    var downloadId = 0L
    var ready = false
    var cancelled = false
    var receiver: BroadcastReceiver? = null

    fun start() {
        // Resets the displayed progress to "0%".
        StoreHolder.store.state = ProgressState("0%")
    }

    fun attach(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(manager!!.getUriForDownloadedFile(downloadId), "application/vnd.android.package-archive")
        // NEW_TASK allows starting from a receiver's non-activity context, and the read grant lets
        // the installer open the downloaded file's URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
