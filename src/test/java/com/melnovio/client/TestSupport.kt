package com.melnovio.client

import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.tzmecg.yvmys1601.uupj.R
import core.AppState
import core.TrackingParams
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import util.DomainCache
import util.RegistryHolder
import java.net.InetSocketAddress

const val LOBBY = "http://127.0.0.1:8107/lobby"
/**
 * lobby_domain holds two entries split by #@#: LOBBY, and LOBBY with -2 appended. Both are on the
 * port that serve binds.
 */
const val CONFIG = """{"oss_domain":"o","lobby_domain":"$LOBBY#@#$LOBBY-2","ma_domain":"m","siteCode":"2002","oss_url":"u"}"""

/** Serves path -> body where the packaged `oss_url` points; anything else is a 404. */
fun serve(vararg routes: Pair<String, String>): HttpServer {
    // Port 8107 matches LOBBY, and a backlog of 0 takes the system default.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8107), 0)
    server.createContext("/") { exchange ->
        val body = routes.toMap()[exchange.requestURI.path]?.toByteArray()
        // A length of -1 means no body, so unmatched paths get an empty 404, while matched paths
        // send exactly their byte count.
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
    server.start()
    return server
}

/** Starts the manifest's launcher activity as Android would, in a process as new. */
fun launch(): ActivityController<CCMainActivity> {
    // Clearing these shared singletons keeps state from an earlier test in the same JVM out of
    // this launch.
    AppState.cachedDomains.clear()
    DomainCache.get().allowedDomains.clear()
    DomainCache.get().pendingDomains.clear()
    RegistryHolder.registry.activities.clear()
    TrackingParams.get().update("fbclid=&click_id=&ttclid=&adid=&adid_code=")
    val app = RuntimeEnvironment.getApplication()
    // Taking the class from the manifest's launch intent keeps the test on whatever activity the
    // manifest declares.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<CCMainActivity>, intent).setup()
}

/** Runs the main looper until [done] holds. */
fun waitFor(done: () -> Boolean) {
    // Runs up to 100 rounds with a 50 ms sleep after each, roughly five seconds in all, before
    // failing.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("timed out")
}

/** The README's start, not part of `mvn test`: needs the config stand-in served. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = launch().windowFocusChanged(true).get()
        val web = shadowOf(activity.webView)
        waitFor { web.lastLoadedUrl != null }
        for (id in listOf(R.id.tv_version, R.id.tv_current_progress)) println("shows: '" + activity.findViewById<TextView>(id).text + "'")
        println("WebView loaded: " + web.lastLoadedUrl)
    }
}
