/*
 * Shared holders for the domain cache, the lobby-to-config-URL map and the list of open
 * activities. The lists are plain collections, so writers such as ConfigInitializer lock on the
 * holder instance.
 */
package util

import com.melnovio.client.CCMainActivity

class ProgressState(val progressText: String)

interface PermissionListener {
    fun onPermissionResult(permission: String, granted: Boolean)
}

class DomainCache {
    /**
     * ConfigInitializer fills this list and pendingDomains with the same lobby domains.
     */
    val allowedDomains = ArrayList<String>()
    val pendingDomains = ArrayList<String>()

    companion object {
        private val instance = DomainCache()

        fun get() = instance
    }
}

class OssUrlRegistry {
    val urls = HashMap<String, String>()

    companion object {
        val instance = OssUrlRegistry()
    }
}

class ActivityRegistry {
    val activities = ArrayList<CCMainActivity>()
}

object RegistryHolder {
    val registry = ActivityRegistry()
}
