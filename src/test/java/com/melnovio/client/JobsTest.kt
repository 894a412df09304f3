/*
 * Robolectric tests that launch the main activity against a local HTTP server. They drive it
 * through its lifecycle controller, its JavaScript interfaces, shadows and WebView callbacks. Each
 * test gets fresh fields: a server answering the config and one text file, the activity and the
 * shadow of its WebView. Asynchronous work is awaited with waitFor or by idling the main looper,
 * because config fetches, downloads and bridge replies run on other threads or post to the main
 * handler.
 */
package com.melnovio.client

import android.Manifest.permission.*
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.net.Uri
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.linecorp.linesdk.auth.LineLoginResult
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tzmecg.yvmys1601.uupj.R
import core.ActivityResultRegistry
import core.ActivityTask
import core.AndroidBridge
import core.AppState
import core.JsBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import sdkevents.FbmqBridge
import sdkevents.SdkCore
import sdkinternal.ActivityResultCallback
import util.PrefsStore
import util.RegistryHolder
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only these two paths are served and any other path fails, which the download test relies on.
     */
    private val server = serve("/config.json" to CONFIG, "/files/a.txt" to "hello")
    private val controller = launch()
    private val activity = controller.get()
    private val web = shadowOf(activity.webView)

    @After
    fun stopServer() = server.stop(0)

    private fun clip(text: String) = app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))

    /**
     * Runs the tasks posted to the main looper, such as bridge replies and download callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun toast(): String? {
        // Waits for the first toast, then returns the text of the latest one.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * The served config, clipboard tracking and window focus together produce the first lobby
     * load.
     */
    @Test
    fun startLoadsTheLobbyOfTheServedConfigWithTheClipboardsTracking() {
        // The version label is the version name prefixed with "v".
        assertEquals("v1.0.0", activity.findViewById<TextView>(R.id.tv_version).text.toString())
        val userAgent = activity.webView.settings.userAgentString
        // The user agent ends with the speed suffix and has the WebView "; wv" marker removed.
        assertTrue(userAgent, userAgent.endsWith(" speed/1.0.0") && !userAgent.contains("; wv"))
        for (name in listOf("Android", "jsBridge", "1001fbmq_")) assertNotNull(name, web.getJavascriptInterface(name))
        // Only fbclid and click_id are set, so buildQuery appends "/?&fbclid=f1&click_id=c1" to
        // the lobby.
        clip("fbclid=f1&click_id=c1")
        controller.windowFocusChanged(true)
        waitFor { web.lastLoadedUrl != null }
        assertEquals("$LOBBY/?&fbclid=f1&click_id=c1", web.lastLoadedUrl)
        // The raw config text is stored under configData.
        assertEquals(CONFIG, PrefsStore.getPrefs().getString("configData", ""))
    }

    /**
     * Starting from a URL that carries only fbclid, new clipboard tracking triggers a reload that
     * adds ttclid as well.
     */
    @Test
    fun focusWithNewTrackingReloadsTheLobbyWithEveryParameter() {
        activity.currentUrl = "$LOBBY/?&fbclid=f1"
        clip("fbclid=f1&ttclid=t1")
        controller.windowFocusChanged(true)
        waitFor { web.lastLoadedUrl == "$LOBBY/?&fbclid=f1&ttclid=t1" }
        // Rerunning the focus task with unchanged tracking loads nothing, so the last URL stays
        // about:blank.
        activity.webView.loadUrl("about:blank")
        ActivityTask(activity, 2).run()
        assertEquals("about:blank", web.lastLoadedUrl)
    }

    /**
     * Finishing the lobby page caches its domain, hides the start page and fires the site-code
     * mismatch event.
     */
    @Test
    fun lobbyShownCachesTheDomainHidesTheStartPageAndReportsASiteCodeMismatch() {
        var event: JSONObject? = null
        // The analytics callback captures the properties of the mismatch event and returns true so
        // tracking continues.
        SensorsDataAPI.sharedInstance().setTrackEventCallBack { name, props -> if (name == "speedAppSiteCodeNotEqual") event = props; true }
        controller.windowFocusChanged(true)
        waitFor { web.lastLoadedUrl != null }
        // Simulates the lobby page finishing, and idle then runs the work this posts.
        web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
        idle()
        assertEquals(listOf(LOBBY), AppState.cachedDomains)
        // Cached domains are saved joined by "#@#" with a trailing separator.
        assertEquals("$LOBBY#@#", PrefsStore.getPrefs().getString("web_domain_2", ""))
        // Each lobby is also stored as a key whose value is the config URL it came from.
        assertEquals("http://127.0.0.1:8107/config.json", PrefsStore.getPrefs().getString(LOBBY, ""))
        assertEquals(View.GONE, activity.startPage.visibility)
        waitFor { event != null }
        // The event reports the site code expected from the served config.
        assertEquals("2002", event!!.getString("getSiteCode"))
    }

    /**
     * The app update asks for install permission, downloads with visible progress, and opens the
     * installer when done.
     */
    @Test
    fun appUpdateDownloadsShowsProgressAndInstalls() {
        shadowOf(app).grantPermissions(INTERNET)
        // Installs are not allowed, so the flow first opens settings under request code 10086.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        (web.getJavascriptInterface("Android") as AndroidBridge).downloadApp("http://127.0.0.1:8107/app.apk")
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(10086, settings.requestCode)
        // A RESULT_OK from settings lets the download start.
        shadowOf(activity).receiveResult(settings.intent, RESULT_OK, null)
        // Cleared so that the installer launch is the next started activity checked below.
        shadowOf(app).clearNextStartedActivities()
        val id = activity.downloadTask!!.downloadId
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        assertEquals("Melnovio", request.title)
        assertEquals("Melnovio.apk", request.destination.lastPathSegment)
        // 50 of 200 bytes makes the poller publish 50 * 100 / 200 = "25%".
        request.totalSize = 200
        request.bytesSoFar = 50
        waitFor { activity.findViewById<TextView>(R.id.tv_current_progress).text.toString() == "25%" }
        // The start page stays visible while the download runs.
        assertEquals(View.VISIBLE, activity.startPage.visibility)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast carries the task's own id, so the receiver opens the installer.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }

    /**
     * Without the media permission the save is parked and request 1001 is made, and granting the
     * permission completes the save.
     */
    @Test
    fun saveImageWritesThePngOnceThePermissionIsGranted() {
        val bridge = web.getJavascriptInterface("Android") as AndroidBridge
        bridge.saveImage("data:image/png;base64,iVBORw0KGgo=")
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        activity.onRequestPermissionsResult(1001, arrayOf(READ_MEDIA_IMAGES), intArrayOf(PERMISSION_GRANTED))
        // The toast text carries the path of the saved file.
        val file = File(toast()!!.removePrefix("Saved to "))
        // The written bytes equal the payload decoded from the data URL.
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10), file.readBytes())
    }

    /**
     * Each sign-in request code forwards its token to the page with its own payload type.
     */
    @Test
    fun loginResultsReachThePage() {
        val account = GoogleSignInAccount.zaa("1", "g-token", null, null, null, null, null, 0L, "o", emptySet<com.google.android.gms.common.api.Scope>())
        // Request 10001 with an account holding a token gives payload type 2.
        shadowOf(activity).callOnActivityResult(10001, RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        // Idled so any posted work has run before the script is checked.
        idle()
        assertTrue(web.lastEvaluatedJavascript.endsWith("{type:2,payload:{access_token:'g-token'}})"))
        val line = LineLoginResult(LineLoginResult.Code.SUCCESS, LineLoginResult.Credential("l-token"), null)
        // Request 10003 with a successful login result gives payload type 6.
        shadowOf(activity).callOnActivityResult(10003, RESULT_OK, Intent().putExtra("authentication_result", line))
        assertTrue(web.lastEvaluatedJavascript.endsWith("{type:6,payload:{access_token:'l-token'}})"))
        // Request 10006 gives payload type 3 with a double-quoted token, and writes a log line
        // under the tag checked below.
        shadowOf(activity).callOnActivityResult(10006, RESULT_OK, Intent().putExtra("data", "InQtdG9rZW4i"))
        assertTrue(web.lastEvaluatedJavascript.endsWith("{type:3,payload:{access_token:\"t-token\"}})"))
        assertTrue(ShadowLog.getLogsForTag("ZaloSDK").any { it.msg == "onActivityResult 10006 -1" })
    }

    /**
     * The chooser result reaches the page's callback, and the parked callback is cleared
     * afterwards.
     */
    @Test
    fun fileChooserHandsTheChosenFileToThePage() {
        // Robolectric has no WebView engine: this one parses the chooser's result as the engine does.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.let { arrayOf(it) }
        }
        val engine = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        // The private static provider field is set only while the result is delivered and reset to
        // null afterwards, so later tests use the normal lookup.
        val providerField = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        providerField.set(null, engine)
        var chosen: Array<Uri>? = null
        web.webChromeClient.onShowFileChooser(activity.webView, { chosen = it }, null)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser starts under request code 888, as onShowFileChooser sets it.
        assertEquals(888, chooser.requestCode)
        shadowOf(activity).receiveResult(chooser.intent, RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        providerField.set(null, null)
        assertEquals(Uri.parse("content://files/1"), chosen!![0])
        assertNull(activity.filePathCallback)
    }

    /**
     * Request code 1 with RESULT_OK tells the page to close its game.
     */
    @Test
    fun gameCloseOnResultOk() {
        shadowOf(activity).callOnActivityResult(1, RESULT_OK, null)
        assertEquals("javascript:window.closeGame()", web.lastEvaluatedJavascript)
    }

    /**
     * Result codes without built-in handling go to the callback registered under their request
     * code in the dispatcher.
     */
    @Test
    fun otherResultsGoToTheRegisteredCallback() {
        var got = 0
        ActivityResultRegistry.dispatcher!!.handlers[4242] = object : ActivityResultCallback {
            override fun handleResult(resultCode: Int, data: Intent?) { got = resultCode }
        }
        shadowOf(activity).callOnActivityResult(4242, 7, null)
        assertEquals(7, got)
    }

    /**
     * Back first walks the topmost popup's history, then closes the popup, then walks the main
     * view's history, and finally finishes the activity.
     */
    @Test
    fun popupsAndBack() {
        val transport = activity.webView.WebViewTransport()
        web.webChromeClient.onCreateWindow(activity.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val child = transport.webView
        // The popup is added as the top child of the root layout.
        assertEquals(child, activity.rootLayout.getChildAt(activity.rootLayout.childCount - 1))
        shadowOf(child).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(child).goBackInvocations)
        shadowOf(child).setCanGoBack(false)
        activity.onBackPressed()
        // With no history left, back removes the popup from its parent.
        assertNull(child.parent)
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * A served file lands in the app's Downloads directory under its own name, while an unserved
     * path only toasts a failure.
     */
    @Test
    fun webViewDownloadIsSavedUnderItsFileName() {
        web.downloadListener.onDownloadStart("http://127.0.0.1:8107/files/a.txt", "", "", "text/plain", 5)
        assertTrue(toast()!!.startsWith("Saved to "))
        web.downloadListener.onDownloadStart("http://127.0.0.1:8107/files/b.txt", "", "", "text/plain", 5)
        // Waits for the second toast, which is the failure for the unserved file.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"))
        val dir = activity.getExternalFilesDir(DIRECTORY_DOWNLOADS)
        assertEquals("hello", File(dir, "a.txt").readText())
        assertFalse(File(dir, "b.txt").exists())
    }

    /**
     * A page camera request waits for the CAMERA permission and is then granted exactly the
     * resources it asked for.
     */
    @Test
    fun webCameraRequestIsGrantedOnceCameraIs() {
        var granted: Array<String>? = null
        web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.EMPTY
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        // Request code 1002 shows that the request was parked.
        assertEquals(1002, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(1002, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    /**
     * Resuming reloads only when more than ten minutes have passed since the last stop.
     */
    @Test
    fun resumeReloadsAfterTenMinutesAndTouchesTheWebView() {
        var touches = 0
        activity.webView.setOnTouchListener { _, _ -> touches++; false }
        val reloads = web.reloadInvocations
        // A full stop and restart within ten minutes does not reload.
        controller.pause().stop().restart().start().resume()
        assertEquals(reloads, web.reloadInvocations)
        // Moving the stop time back 600001 ms puts it just past ten minutes, which is 600000 ms.
        activity.lastStopTime -= 600001
        controller.pause().resume()
        assertEquals(reloads + 1, web.reloadInvocations)
        // Two touch events reach the WebView across these resumes.
        assertEquals(2, touches)
    }

    /**
     * Each bridge type answers through jsBridgeCallback, with errors wrapped as JSON.
     */
    @Test
    fun bridgeMessagesAreAnswered() {
        val bridge = web.getJavascriptInterface("jsBridge") as JsBridge
        fun post(type: String, data: String): String {
            bridge.postMessage(type, data)
            // Replies post to the main handler, so the looper is idled before the evaluated script
            // is read.
            idle()
            assertTrue(web.lastEvaluatedJavascript.startsWith("javascript:window.jsBridgeCallback('$type', "))
            return web.lastEvaluatedJavascript
        }
        clip("hi")
        // Clipboard text comes back as a quoted JSON string.
        assertEquals("javascript:window.jsBridgeCallback('READ_CLIPBOARD_TEXT', \"hi\")", post("READ_CLIPBOARD_TEXT", ""))
        post("UPDATE_STATUS_BAR_COLOR", "#336699")
        assertEquals(Color.parseColor("#336699"), activity.window.statusBarColor)
        // A color that cannot be parsed gets an error reply.
        assertTrue(post("UPDATE_STATUS_BAR_COLOR", "nope").contains("error"))
        // Passkey registration gets an error reply in this environment.
        assertTrue(post("PASS_KEY_REG", "{}").contains("error"))
        post("GEE_TOKEN", "g1")
        // An empty GEE_TOKEN reads back the stored "g1".
        assertTrue(post("GEE_TOKEN", "").contains("g1"))
        // Unregistered types get an error reply.
        assertTrue(post("NO_SUCH_TYPE", "").contains("error"))
        // EXIT_APP finishes every registered activity, this one included.
        post("EXIT_APP", "")
        assertTrue(activity.isFinishing)
    }

    /**
     * Long-pressing the version label toasts the current URL.
     */
    @Test
    fun versionLongPressToastsTheLobbyUrl() {
        activity.currentUrl = "$LOBBY/?"
        activity.findViewById<TextView>(R.id.tv_version).performLongClick()
        assertEquals("$LOBBY/?", toast())
    }

    /**
     * Pixel events are logged on SdkCore's executor.
     */
    @Test
    fun pixelEventsAreLoggedOnTheExecutor() {
        val pixel = web.getJavascriptInterface("1001fbmq_") as FbmqBridge
        assertEquals("fbmq-0.1", pixel.getProtocol())
        pixel.sendEvent("p1", "Purchase", "{}")
        // Waiting on an empty task submitted to the single-thread executor guarantees the earlier
        // log task has run.
        SdkCore.executor!!.submit {}.get()
        assertTrue(ShadowLog.getLogsForTag("WebViewSupport").any { it.msg.contains("Purchase") })
    }

    /**
     * Destroying the activity releases what it held.
     */
    @Test
    fun shutdownReleasesWhatTheActivityHeld() {
        // Installs are allowed, so the download starts at once and registers its completion
        // receiver.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        (web.getJavascriptInterface("Android") as AndroidBridge).downloadApp("http://127.0.0.1:8107/app.apk")
        (web.getJavascriptInterface("1001fbmq_") as FbmqBridge).sendEvent("p1", "e", "{}")
        // The earlier pixel event created the executor, so destroy has one to shut down.
        controller.destroy()
        // Afterwards no completion receiver remains, the activity has left the registry, the
        // executor is shut down and the named interface is absent.
        assertTrue(shadowOf(app).getReceiversForIntent(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty())
        assertFalse(activity in RegistryHolder.registry.activities)
        assertTrue(SdkCore.executor!!.isShutdown)
        assertNull(web.getJavascriptInterface("AdjustBridge"))
    }
}
