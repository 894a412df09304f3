/*
 * Completes a background download on the handler's thread. On success it writes the bytes into the
 * app's external Downloads directory under the URL's last path segment, and any failure shows a
 * toast.
 */
package download

import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.widget.Toast
import com.melnovio.client.CCMainActivity
import java.io.File

class DownloadCallback(val dispatcher: Handler, val activity: CCMainActivity, val url: String, val id: Int) {

    fun onSuccess(bytes: ByteArray) {
        dispatcher.post {
            try {
                // A URL with no path segment throws here and ends in onFailure, as does any write
                // error.
                val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Uri.parse(url).lastPathSegment!!)
                file.writeBytes(bytes)
                Toast.makeText(activity, "Saved to " + file.absolutePath, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                onFailure(e)
            }
        }
    }

    fun onFailure(e: Exception) {
        dispatcher.post { Toast.makeText(activity, "Download failed: " + e.message, Toast.LENGTH_SHORT).show() }
    }
}
