/*
 * Polls DownloadManager every 500 ms on its own thread and publishes the download percentage to
 * the shared store, which ProgressTextListener shows on screen. The loop ends when the task is
 * cancelled or the download succeeds or fails.
 */
package androidx.appcompat.widget

import android.app.Activity
import android.app.DownloadManager
import core.DownloadTask
import store.StoreHolder
import util.ProgressState

class DownloadProgressPoller(val id: Int, val task: DownloadTask, val activity: Activity) : Runnable {
    override fun run() {
        while (!task.cancelled) {
            var status = 0
            task.manager!!.query(DownloadManager.Query().setFilterById(task.downloadId))?.use { cursor ->
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    // The percentage uses long integer arithmetic, so 50 of 200 bytes gives 5000 /
                    // 200 = "25%". An unknown total of zero or less publishes nothing.
                    if (total > 0) StoreHolder.store.state = ProgressState("${soFar * 100 / total}%")
                }
            }
            // Pending, running and paused states, and a missing row, all keep the loop going.
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) return
            Thread.sleep(500)
        }
    }
}
