/*
 * Blocking fetch of a URL's whole body, plus a threaded variant that reports either the bytes or
 * the exception to a DownloadCallback.
 */
package network

import download.DownloadCallback
import java.net.URL

class UrlDownloader {

    /**
     * Reads the entire response into memory, and an HTTP error response throws.
     */
    fun fetch(url: String): ByteArray = URL(url).readBytes()

    fun download(url: String, callback: DownloadCallback) {
        Thread {
            try {
                callback.onSuccess(fetch(url))
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }.start()
    }
}
