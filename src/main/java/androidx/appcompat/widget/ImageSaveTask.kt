/*
 * Runnable that saves a data-URL image through ImageDownloader, and does nothing when no
 * downloader is given.
 */
package androidx.appcompat.widget

import android.app.Activity
import util.ImageDownloader

class ImageSaveTask(val downloader: ImageDownloader?, val url: String, val activity: Activity, val id: Int) : Runnable {
    override fun run() {
        downloader?.save(activity, url)
    }
}
