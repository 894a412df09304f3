/*
 * Decodes a base64 data URL and writes it as a timestamped PNG in the public Pictures directory.
 * It then toasts either the path or the error on the UI thread.
 */
package util

import android.app.Activity
import android.os.Environment
import android.util.Base64
import android.widget.Toast
import java.io.File

class ImageDownloader {

    fun save(activity: Activity, dataUrl: String) {
        // Any failure becomes the toast text instead of propagating to the caller.
        val message = try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            dir.mkdirs()
            val file = File(dir, "IMG_" + System.currentTimeMillis() + ".png")
            // Everything after the first comma is decoded, and when there is no comma the whole
            // string is decoded.
            file.writeBytes(Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT))
            "Saved to " + file.absolutePath
        } catch (e: Exception) {
            "Saving the image failed: " + e.message
        }
        activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        @Volatile
        var instance: ImageDownloader? = null
    }
}
