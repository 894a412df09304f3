/*
 * Reacts to a download-complete broadcast by marking the matching DownloadTask ready and opening
 * the installer for its file.
 */
package androidx.appcompat.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import core.DownloadTask

class DownloadCompleteReceiver(val id: Int, val task: DownloadTask) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the id extra reads as -1, so it matches nothing unless the task's
        // own id is -1.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == task.downloadId) {
            task.ready = true
            task.attach(context)
        }
    }
}
