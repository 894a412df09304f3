/*
 * All preferences live in one private "app_prefs" file. Writes use apply, so they are visible in
 * memory at once and reach disk later.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import com.melnovio.client.CCAppClient

object PrefsStore {
    fun getPrefs(): SharedPreferences = CCAppClient.appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun putString(key: String, value: String) {
        getPrefs().edit().putString(key, value).apply()
    }
}

object VersionInfo {
    fun getVersionName(): String {
        val context = CCAppClient.appContext
        // An absent version name reads as an empty string.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
