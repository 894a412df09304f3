/*
 * Process-wide helpers over the preferences store: the cached domain list, string resources looked
 * up by name, and the site code from the stored config JSON.
 */
package core

import android.app.Activity
import android.content.Context
import org.json.JSONObject
import sdkinternal.ActivityResultDispatcher
import util.PrefsStore

object AppState {
    val cachedDomains: MutableList<String> by lazy {
        // Parsed once on first use, so "a#@#b#@#" becomes [a, b]. Later preference writes are not
        // re-read into this list.
        PrefsStore.getPrefs().getString("web_domain_2", "")!!.split("#@#").filter { it.isNotEmpty() }.toMutableList()
    }

    fun readString(context: Context, key: String): String {
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        // An unknown resource name makes getIdentifier return 0, which yields an empty string.
        return if (id == 0) "" else context.getString(id)
    }

    fun currentSiteCode(): String {
        val config = PrefsStore.getPrefs().getString("configData", "")!!
        // Returns empty when no config is stored or the config has no siteCode. Stored JSON that
        // cannot be parsed throws.
        return if (config.isEmpty()) "" else JSONObject(config).optString("siteCode")
    }
}

open class BaseActivity : Activity()

class ActivityHelper

object ActivityResultRegistry {
    val dispatcher: ActivityResultDispatcher? = ActivityResultDispatcher()
}
