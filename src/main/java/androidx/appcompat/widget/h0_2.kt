package androidx.appcompat.widget

import android.app.Activity
import util.ImageDownloader

class h0_2(val downloader: ImageDownloader?, val url: String, val activity: Activity, val id: Int) : Runnable {
    override fun run() {
        downloader?.save(activity, url)
    }
}
