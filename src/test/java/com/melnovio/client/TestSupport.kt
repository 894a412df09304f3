package com.melnovio.client

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import core.AppState
import core.TrackingParams
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import util.DomainCache
import util.RegistryHolder
import java.net.InetSocketAddress

const val LOBBY = "http://127.0.0.1:8107/lobby"

fun config(siteCode: String = "1001") =
    """{"oss_domain":"o","lobby_domain":"$LOBBY#@#$LOBBY-2","ma_domain":"m","siteCode":"$siteCode","oss_url":"u"}"""

/** Serves path -> body on the port of the packaged `oss_url` (127.0.0.1:8107); anything else is a 404. */
fun serve(vararg routes: Pair<String, String>): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8107), 0)
    server.createContext("/") { exchange ->
        val body = routes.toMap()[exchange.requestURI.path]?.toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
    server.start()
    return server
}

/** Starts the manifest's launcher activity as Android would, with the process's statics as new. */
fun launch(): ActivityController<CCMainActivity> {
    AppState.cachedDomains.clear()
    DomainCache.get().allowedDomains.clear()
    DomainCache.get().pendingDomains.clear()
    RegistryHolder.registry.activities.clear()
    TrackingParams.get().update("fbclid=&click_id=&ttclid=&adid=&adid_code=")
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<CCMainActivity>
    return Robolectric.buildActivity(launcher, intent).setup()
}

/** Runs the main looper until [done] holds, for work that background threads hand back. */
fun waitFor(done: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("timed out")
}
