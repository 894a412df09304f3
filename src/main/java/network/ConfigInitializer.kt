/*
 * Runs on a new thread. It reads the config URL from the oss_url string resource, downloads and
 * stores the config, and replaces the domain cache with the config's lobby domains. It then maps
 * each lobby to the config URL and has every open activity append its tracking parameters.
 */
package network

import com.melnovio.client.CCAppClient
import core.AppState
import logging.Logger
import org.json.JSONObject
import util.DomainCache
import util.OssUrlRegistry
import util.PrefsStore
import util.RegistryHolder

/** Fetches the config JSON at `oss_url` and hands its lobby URLs to the open activities. */
class ConfigInitializer {

    fun initialize() {
        Thread {
            val url = AppState.readString(CCAppClient.appContext, "oss_url")
            try {
                val config = String(UrlDownloader().fetch(url), Charsets.UTF_8)
                // The config is parsed before it is saved, so one without lobby_domain throws and
                // is never stored. "a#@#b#@#" gives [a, b].
                val lobbies = JSONObject(config).getString("lobby_domain").split("#@#").filter { it.isNotEmpty() }
                PrefsStore.putString("configData", config)
                val cache = DomainCache.get()
                // Both lists are replaced with the same lobbies in a single block under the cache
                // lock.
                synchronized(cache) {
                    cache.allowedDomains.clear()
                    cache.allowedDomains.addAll(lobbies)
                    cache.pendingDomains.clear()
                    cache.pendingDomains.addAll(lobbies)
                }
                for (lobby in lobbies) OssUrlRegistry.instance.urls[lobby] = url
                // The activities are read from a snapshot taken under the registry lock, and
                // appendTrackingParams is then called from this background thread.
                val activities = synchronized(RegistryHolder.registry) { RegistryHolder.registry.activities.toList() }
                for (activity in activities) activity.appendTrackingParams()
            } catch (e: Exception) {
                // A failure is only logged, nothing is retried, and any earlier cache contents
                // stay as they were.
                Logger.info("ConfigInitializer", "config fetch failed: $e")
            }
        }.start()
    }
}
