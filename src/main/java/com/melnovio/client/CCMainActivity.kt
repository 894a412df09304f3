/*
 * Hosts the app's root WebView, configures it, wires its JavaScript bridges and clients, and
 * routes activity results, permission results and lifecycle events back into the page. onCreate
 * must run first, because it builds webView, rootLayout and startPage, which most other methods
 * use without checks. appendTrackingParams builds the page URL from a cached or pending domain
 * plus the TrackingParams query. onMainPageShown stores that domain while the start page is still
 * visible. Self-update runs requestRequiredPermissions, then the install-sources settings screen
 * (request 10086), then startAppDownload, which enqueues a DownloadManager job whose completion
 * receiver onDestroy unregisters.
 */
package com.melnovio.client

import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.DownloadCompleteReceiver
import androidx.appcompat.widget.DownloadProgressPoller
import androidx.appcompat.widget.ImageSaveTask
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import analytics.SiteCodeRegistry
import bridge.BridgeHandler
import bridge.BridgeRouterHolder
import bridge.GeeTokenHandler
import com.adjust.sdk.Adjust
import com.adjust.sdk.webbridge.AdjustBridge
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.util.Base64Utils
import com.linecorp.linesdk.auth.LineLoginResult
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tzmecg.yvmys1601.uupj.R
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import core.ActivityHelper
import core.ActivityResultRegistry
import core.ActivityTask
import core.AndroidBridge
import core.AppState
import core.BaseActivity
import core.DownloadListenerImpl
import core.DownloadTask
import core.GoogleTokenTask
import core.JsBridge
import core.JsResultCallback
import core.LongClickListener
import core.TrackingParams
import core.WebChromeClientImpl
import core.WebViewClientImpl
import download.DownloadCallback
import logging.Logger
import network.ConfigInitializer
import network.UrlDownloader
import sdk.LoggingBehavior
import sdk.SdkUtils
import sdkevents.FbmqBridge
import sdkevents.SdkCore
import sdkevents.WebViewSupport
import sdkinternal.ActivityResultDispatcher
import sdklog.InternalLogger
import shield.CrashShield
import store.StoreHolder
import java.io.File
import java.lang.reflect.InvocationTargetException
import kotlin.text.Charsets
import org.json.JSONObject
import util.DomainCache
import util.ImageDownloader
import util.OssUrlRegistry
import util.PermissionListener
import util.PrefsStore
import util.ProgressState
import util.ProgressTextListener
import util.RegistryHolder
import util.VersionInfo

/**
 * Main activity hosting the app's WebView.
 *
 * This activity:
 * 1. Hosts the root WebView and any child WebViews opened on top of it
 * 2. Implements PermissionListener for runtime permission callbacks
 * 3. Implements DownloadListener for downloads started by the WebView
 */
class CCMainActivity : BaseActivity(), PermissionListener, DownloadListener {

    var activityHelper: ActivityHelper? = null
    lateinit var webView: SpWebView
    /**
     * Image URL waiting for the storage permission result (request 1001);
     * onRequestPermissionsResult passes it to downloadImageFromUrl and then clears it.
     */
    var pendingDownloadUrl = ""
    /**
     * requestRequiredPermissions appends INTERNET on every call, so the list grows by one entry
     * per call and each entry is checked again.
     */
    val requiredPermissions = ArrayList<String>()
    /**
     * APK address used by startAppDownload; while it is empty, no download is enqueued.
     */
    var downloadUrl: String = ""
    /**
     * Set to false by appendTrackingParams whenever it rebuilds currentUrl.
     */
    var needsReload = false
    /**
     * Wall-clock time of the last onStop. It starts at 0, so the first onResume always finds more
     * than 600000 ms elapsed and reloads.
     */
    var lastStopTime: Long = 0
    /**
     * Web permission request waiting for the camera result (request 1002), which grants or denies
     * it.
     */
    var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Current APK download; onDestroy unregisters its receiver and drops it.
     */
    var downloadTask: DownloadTask? = null

    lateinit var rootLayout: RelativeLayout
    /**
     * Must receive exactly one value per file chooser launch and then be nulled; see request 888.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Lobby domain followed by a query; both onMainPageShown and appendTrackingParams recover the
     * domain by cutting at the first "/?".
     */
    var currentUrl = ""

    lateinit var startPage: View
    val handler = ActivityTask(this, 4)
    /**
     * Read in onCreate with every "s" removed; onMainPageShown compares it with
     * AppState.currentSiteCode().
     */
    var siteCode: String? = null
    /**
     * While false, appendTrackingParams returns immediately.
     */
    var urlUpdateEnabled = false

    companion object {
        const val INITIAL_STATE = 0

        /**
         * Acts only while the start page is visible: it records the lobby domain, saves the domain
         * list, posts ActivityTask 3, stores each domain's OSS URL and reports a site-code
         * mismatch.
         */
        @JvmStatic
        fun onMainPageShown(activity: CCMainActivity) {
            if (activity.startPage.visibility == View.VISIBLE) {
                // Extract domain from currentUrl (strip query)
                var domain: String
                try {
                    // For example, "host/?a=1" yields "host". Without "/?", indexOf returns -1,
                    // substring throws, and the catch keeps the whole URL.
                    domain = activity.currentUrl.substring(0, activity.currentUrl.indexOf("/?"))
                } catch (e: Exception) {
                    domain = activity.currentUrl
                }

                // Add to cached domains list
                val domains = AppState.cachedDomains
                // The domain is appended on every call even if already present, so the saved
                // string can repeat a domain.
                domains.add(domain)

                // Save domains joined by "#@#", keeping only allowed ones when a filter is set
                val cache = DomainCache.get()
                // Holding the cache's lock keeps allowedDomains stable while the string is built.
                synchronized(cache) {
                    try {
                        val builder = StringBuilder()
                        for (item in domains) {
                            // With a non-empty allow list, only listed domains are written;
                            // otherwise all are. Each entry ends in "#@#", so ["a","b"] becomes
                            // "a#@#b#@#".
                            if (!cache.allowedDomains.isEmpty()) {
                                if (cache.allowedDomains.contains(item)) {
                                    builder.append(item)
                                    builder.append("#@#")
                                }
                                continue
                            }
                            builder.append(item)
                            builder.append("#@#")
                        }
                        Logger.info("WebManager", "缓存大厅域名: " + builder.toString())
                        // If no domain passes the filter, an empty string is stored under this
                        // key.
                        PrefsStore.putString("web_domain_2", builder.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Logger.info("MainActivity", "大厅加载成功: " + domain)

                CCAppClient.mainHandler.post(ActivityTask(activity, 3))

                // Persist the OSS url of each cached domain
                val registry = OssUrlRegistry.instance
                for (d in AppState.cachedDomains) {
                    // One preference key per domain, holding that domain's registry URL. A missing
                    // entry gives null, and SharedPreferences treats putString with null as
                    // removing the key.
                    PrefsStore.getPrefs().edit().putString(d, registry.urls.get(d)).apply()
                }

                // Check siteCode mismatch -> log analytics
                if (activity.siteCode != AppState.currentSiteCode()) {
                    // buildSiteInfo throws when configData is empty or lacks a field; the
                    // exception is printed and no event is sent.
                    try {
                        val info = activity.buildSiteInfo(domain)
                        val siteCodeRegistry = SiteCodeRegistry.instance
                        // The "s" is stripped the same way as in onCreate. The event is tracked
                        // only if the stripped code appears in the registry's codes.
                        val siteCodeStr = AppState.readString(CCAppClient.appContext, "siteCode").replace("s", "")
                        if (siteCodeRegistry.codes.contains(siteCodeStr)) {
                            SensorsDataAPI.sharedInstance().track("speedAppSiteCodeNotEqual", info)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Uses the "key_permission_req_times" counter. The first denial (count 0), or any denial
         * where a rationale should be shown, only increments the counter. Once the count is at
         * least 1 and no rationale is due, the message is shown as a toast instead.
         */
        @JvmStatic
        fun handlePermissionDenied(activity: CCMainActivity, message: String, permission: String) {
            val prefs = PrefsStore.getPrefs()
            val count = prefs.getInt("key_permission_req_times", 0)

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) || count == 0) {
                prefs.edit().putInt("key_permission_req_times", count + 1).apply()
            } else {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only the two storage permissions are logged; any other name, including the "Unknown_result"
     * and "Below_VERSION_M" placeholders, is ignored.
     */
    override fun onPermissionResult(permission: String, granted: Boolean) {
        when (permission) {
            "android.permission.READ_EXTERNAL_STORAGE" -> Logger.info("jmTan", "READ_EXTERNAL_STORAGE授权结果：" + granted)
            "android.permission.WRITE_EXTERNAL_STORAGE" -> Logger.info("jmTan", "WRITE_EXTERNAL_STORAGE授权结果：" + granted)
        }
    }

    /**
     * Combines both site codes, the domain, its OSS URL and five fields copied as strings from the
     * saved configData JSON. An empty configData makes JSONObject throw, and get throws on a
     * missing key, so callers must catch JSONException.
     */
    fun buildSiteInfo(domain: String): JSONObject {
        val info = JSONObject()
        info.put("siteCode", siteCode)
        info.put("getSiteCode", AppState.currentSiteCode())
        info.put("currentWebDomain", domain)
        info.put("currentOssUrl", OssUrlRegistry.instance.urls.get(domain))

        val configStr = PrefsStore.getPrefs().getString("configData", "")
        val configJson = JSONObject(configStr)

        val configData = JSONObject()
            .put("oss_domain", configJson.get("oss_domain").toString())
            .put("lobby_domain", configJson.get("lobby_domain").toString())
            .put("ma_domain", configJson.get("ma_domain").toString())
            .put("siteCode", configJson.get("siteCode").toString())
            .put("oss_url", configJson.get("oss_url").toString())

        info.put("configData", configData.toString())
        return info
    }

    /**
     * Runs under the activity's lock so currentUrl and needsReload change together. With no URL
     * yet, it builds one from a domain and runs ActivityTask 0 on the UI thread. With a URL, it
     * rebuilds the query only when a tracking value is missing from it.
     */
    fun appendTrackingParams() {
        if (!urlUpdateEnabled) return
        synchronized(this) {
            if (TextUtils.isEmpty(currentUrl)) {
                var domain = ""
                if (!AppState.cachedDomains.isEmpty()) {
                    domain = AppState.cachedDomains[0]
                }
                val pending = DomainCache.get().pendingDomains
                // A pending domain is removed from the queue only when no cached domain exists, so
                // cached domains take priority. If both lists are empty, currentUrl stays empty.
                if (!pending.isEmpty() && TextUtils.isEmpty(domain)) {
                    domain = pending.removeAt(0)
                }
                if (!TextUtils.isEmpty(domain)) {
                    currentUrl = domain + TrackingParams.get().buildQuery()
                    runOnUiThread(ActivityTask(this, 0))
                }
            } else {
                var needsUpdate = false
                val tp = TrackingParams.get()
                // The first tracking value that is set but absent from the URL triggers a rebuild.
                // One hit is enough, because the rebuild replaces the whole query.
                if (!TextUtils.isEmpty(tp.fbclid) && !currentUrl.contains("&fbclid=")) {
                    needsUpdate = true
                } else if (!TextUtils.isEmpty(tp.clickId) && !currentUrl.contains("&click_id=")) {
                    needsUpdate = true
                } else if (!TextUtils.isEmpty(tp.ttclid) && !currentUrl.contains("&ttclid=")) {
                    needsUpdate = true
                } else if (!TextUtils.isEmpty(tp.adid) && !currentUrl.contains("&adid=")) {
                    needsUpdate = true
                } else if (!TextUtils.isEmpty(tp.adidCode) && !currentUrl.contains("&adid=")) {
                    needsUpdate = true
                }

                if (needsUpdate) {
                    // "host/?a=1" becomes "host" plus a fresh buildQuery(). This requires "/?" in
                    // currentUrl; otherwise substring throws and nothing here catches it.
                    currentUrl = currentUrl.substring(0, currentUrl.indexOf("/?")) + TrackingParams.get().buildQuery()
                    needsReload = false
                    runOnUiThread(ActivityTask(this, 5))
                }
            }
        }
    }

    /**
     * Reports granted permissions one by one and requests all denied ones in a single dialog with
     * code 65535. The install-permission and download steps below do not wait for that dialog's
     * result.
     */
    fun requestRequiredPermissions() {
        requiredPermissions.add("android.permission.INTERNET")

        val missing = ArrayList<String>()
        for (perm in requiredPermissions) {
            val result = ContextCompat.checkSelfPermission(this, perm)
            when (result) {
                PackageManager.PERMISSION_GRANTED -> onPermissionResult(perm, true)
                PackageManager.PERMISSION_DENIED -> missing.add(perm)
                else -> onPermissionResult("Unknown_result", false)
            }
        }

        if (missing.size != 0) {
            // Below Android 6 there is no runtime request, so a placeholder name is reported as
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, missing.toTypedArray(), 65535)
            } else {
                onPermissionResult("Below_VERSION_M", true)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If installs from this app are not allowed, the settings screen opens with request
            // 10086. onActivityResult then calls startAppDownload whatever the user chose there.
            if (!this.packageManager.canRequestPackageInstalls()) {
                val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + this.packageName))
                startActivityForResult(intent, 10086)
            } else {
                startAppDownload()
            }
        } else {
            startAppDownload()
        }
    }

    /** Download image from a base64 data URL or blob URL */
    fun downloadImageFromUrl(url: String) {
        // A base64 PNG data URL is saved off the main thread by ImageSaveTask. The shared
        // ImageDownloader is created lazily with double-checked locking on its class.
        if (url.startsWith("data:image/png;base64,")) {
            if (ImageDownloader.instance == null) {
                synchronized(ImageDownloader::class.java) {
                    if (ImageDownloader.instance == null) {
                        ImageDownloader.instance = ImageDownloader()
                    }
                }
            }
            val downloader = ImageDownloader.instance
            val callback = ImageSaveTask(downloader, url, this, 6)
            Thread(callback).start()
        } else {
            try {
                val js: String
                // A blob URL can only be read inside the page. The injected script fetches it,
                // converts it to a data URL with FileReader and passes it to
                // Android.getBase64FromBlobData, the interface onCreate registers as "Android".
                // Any other URL only logs to the browser console.
                if (url.startsWith("blob")) {
                    js = "javascript: var xhr = new XMLHttpRequest();xhr.open('GET', '" + url +
                        "', true);xhr.setRequestHeader('Content-type','image/gif');xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {    if (this.status == 200) {        var blobFile = this.response;        " +
                        "var reader = new FileReader();        reader.readAsDataURL(blobFile);        " +
                        "reader.onloadend = function() {            base64data = reader.result;            " +
                        "Android.getBase64FromBlobData(base64data);        }    }};xhr.send();"
                    webView.loadUrl(js)
                } else {
                    js = "javascript: console.log('It is not a Blob URL');"
                    webView.loadUrl(js)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * An existing task that is cancelled stops here, and a ready task is re-attached to this
     * activity. A task that is neither falls through and is replaced by a new download when
     * downloadUrl is set.
     */
    fun startAppDownload() {
        val dt = downloadTask
        if (null != dt) {
            if (dt.cancelled) return
            if (dt.ready) {
                dt.attach(this)
                return
            }
        }

        val ctx = CCAppClient.appContext
        var appName = ""
        try {
            // The app label serves as the notification title and file name. If loading it fails,
            // the name stays empty and the file becomes ".apk".
            appName = ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!TextUtils.isEmpty(downloadUrl)) {
            val task = DownloadTask()
            downloadTask = task
            task.url = downloadUrl
            val req = DownloadManager.Request(Uri.parse(downloadUrl))
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            req.setVisibleInDownloadsUi(true)
            req.setTitle(appName)
            req.setDescription("")

            // Saved in the app-specific external Downloads directory as "<label>.apk".
            val destFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), appName + ".apk")
            req.setDestinationUri(Uri.fromFile(destFile))
            task.manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // The returned ID identifies the job. ready is cleared before the poller thread and
            // the task start.
            task.downloadId = task.manager!!.enqueue(req)
            task.ready = false
            Thread(DownloadProgressPoller(9, task, this)).start()
            task.start()

            val filter = IntentFilter("android.intent.action.DOWNLOAD_COMPLETE")
            val recv = DownloadCompleteReceiver(4, task)
            task.receiver = recv
            // The receiver is kept on the task so onDestroy can unregister it.
            registerReceiver(recv, filter)
            CCAppClient.mainHandler.post(ActivityTask(this, 1))
        }
    }

    /**
     * Zalo sees every result first. The when then takes the first matching branch, so request 1
     * without RESULT_OK, or 10006 without RESULT_OK, falls through to the registry dispatcher.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.info("MainActivity", "---------requestCode = " + requestCode + "      resultCode = " + resultCode)
        ZaloSDK.Instance.onActivityResult(this, requestCode, resultCode, data)

        when {
            requestCode == 10001 -> {
                // getResult throws ApiException for a failed sign-in; it is caught and logged. A
                // successful ID token goes to GoogleTokenTask on the UI thread.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                Logger.info("MainActivity", "handleGoogleSignInResult:" + task.isSuccessful)
                try {
                    if (task.isSuccessful) {
                        val account = task.getResult(ApiException::class.java)
                        val token = account.idToken
                        Logger.debug("MainActivity", "handleGoogleSignInResult: " + token)
                        runOnUiThread(GoogleTokenTask(this, token, 0))
                    }
                } catch (e: Exception) {
                    Logger.info("MainActivity", "handleGoogleSignInResult:error" + e.message)
                }
            }

            requestCode == 10002 -> {
                // Nothing to handle for this request code
            }

            requestCode == 10003 -> {
                val loginResult: LineLoginResult = if (data == null) {
                    LineLoginResult.b("Callback intent is null")
                } else {
                    data.getParcelableExtra<LineLoginResult>("authentication_result")
                        ?: LineLoginResult.b("Authentication result is not found.")
                }
                // Ordinal 0 passes d.a to the page as a type 6 access_token, 1 only logs a cancel,
                // and any other ordinal logs a failure along with i.
                when (loginResult.a.ordinal) {
                    0 -> {
                        val token = loginResult.d.a
                        val js = "javascript:window.SpeedPackageThirdLoginCallback({type:6,payload:{access_token:'" + token + "'}})"
                        webView.evaluateJavascript(js, JsResultCallback(1))
                    }
                    1 -> Logger.info("LINE_ERROR", "LINE Login Canceled by user.")
                    else -> {
                        Logger.info("LINE_ERROR", "Login FAILED!")
                        Logger.info("LINE_ERROR", loginResult.i.toString())
                    }
                }
            }

            requestCode == 888 -> {
                // File chooser result
                if (data != null && resultCode == RESULT_OK && data.data != null) {
                    val cb = filePathCallback
                    if (cb != null) {
                        cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                        filePathCallback = null
                    }
                } else {
                    val cb2 = filePathCallback
                    if (cb2 != null) {
                        cb2.onReceiveValue(null)
                        filePathCallback = null
                    }
                }
            }

            resultCode == RESULT_OK && requestCode == 1 -> {
                // The result can arrive before onCreate has built the WebView, so it is skipped
                // then.
                if (!this::webView.isInitialized) return
                Logger.debug("MainActivity", "---------下分成功-----")
                webView.evaluateJavascript("javascript:window.closeGame()", JsResultCallback(0))
            }

            requestCode == 10086 -> {
                // Install permission result
                startAppDownload()
            }

            requestCode == 10006 && resultCode == RESULT_OK -> {
                // Third-party login result
                val stringExtra = data!!.getStringExtra("data")
                // The "data" extra is Base64-decoded as UTF-8 and inserted into the script without
                // quotes, so the decoded text must itself be a valid JavaScript value. A missing
                // extra decodes to an empty token.
                val bytes = Base64Utils.decode(stringExtra ?: "")
                val token = String(bytes, Charsets.UTF_8)
                webView.evaluateJavascript(
                    "javascript:window.SpeedPackageThirdLoginCallback({type:3,payload:{access_token:$token}})",
                    JsResultCallback(0)
                )
            }

            else -> {
                // Delegate to ActivityResultRegistry
                val dispatcher = ActivityResultRegistry.dispatcher
                // A registered handler for the code is used first, then a pending one looked up
                // under the dispatcher lock. Unknown codes, or a null dispatcher, are ignored.
                if (dispatcher != null) {
                    val callback = dispatcher.handlers.get(requestCode)
                    if (callback == null) {
                        val pending = synchronized(ActivityResultDispatcher.lock) {
                            ActivityResultDispatcher.pendingHandlers.get(requestCode)
                        }
                        pending?.handleResult(resultCode, data)
                    } else {
                        callback.handleResult(resultCode, data)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Extra WebViews stacked on rootLayout are handled first: the top one goes back, or is
        // removed when it has no history. The main webView navigates back only when no such view
        // is on top, and the default action runs last.
        if (this.rootLayout.childCount > 1) {
            val topView = rootLayout.getChildAt(rootLayout.childCount - 1)
            if (topView is WebView && topView !== webView) {
                if (topView.canGoBack()) {
                    topView.goBack()
                } else {
                    rootLayout.removeViewAt(rootLayout.childCount - 1)
                }
                return
            }
        }
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_layout)
        // Config is initialized before any view or WebView setup.
        ConfigInitializer().initialize()

        rootLayout = findViewById(R.id.rl_root)
        rootLayout.setPadding(0, 0, 0, 0)
        startPage = findViewById(R.id.start_page)

        val tvVersion = findViewById<TextView>(R.id.tv_version)
        tvVersion.setText("v" + VersionInfo.getVersionName())
        tvVersion.setOnLongClickListener(LongClickListener())

        webView = SpWebView(this)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        webView.setLayoutParams(params)
        rootLayout.addView(webView)

        val ws = webView.getSettings()
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        ws.setDomStorageEnabled(true)
        ws.setCacheMode(WebSettings.LOAD_DEFAULT)
        ws.setAllowContentAccess(true)
        ws.setDatabaseEnabled(true)
        ws.setGeolocationEnabled(true)
        ws.setUseWideViewPort(true)
        ws.setMinimumFontSize(6)

        var userAgent = ws.getUserAgentString()
        // Removes the "; wv" marker and appends " speed/<version>"; with version 1.2, "...; wv) X"
        // becomes "...) X speed/1.2".
        userAgent = userAgent.replace("; wv", "")
        userAgent = "$userAgent speed/${VersionInfo.getVersionName()}"
        ws.setUserAgentString(userAgent)

        ws.setMediaPlaybackRequiresUserGesture(false)
        ws.setSupportZoom(false)

        try {
            // Calls setAllowUniversalAccessFromFileURLs(false) through reflection. Any reflective
            // failure is printed and setup continues.
            val method = ws.javaClass.getMethod("setAllowUniversalAccessFromFileURLs", java.lang.Boolean.TYPE)
            if (method != null) {
                method.invoke(ws, false)
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }

        webView.setDownloadListener(DownloadListenerImpl(this, 0))
        webView.setWebChromeClient(WebChromeClientImpl(1, this))
        webView.setWebViewClient(WebViewClientImpl(1, this))
        webView.getSettings().setJavaScriptEnabled(true)
        // The name "Android" must match the interface used by the blob script in
        // downloadImageFromUrl.
        webView.addJavascriptInterface(AndroidBridge(this), "Android")
        webView.addJavascriptInterface(JsBridge(this), "jsBridge")
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)
        webView.getSettings().setSupportMultipleWindows(true)

        val tvProgress = findViewById<TextView>(R.id.tv_current_progress)
        val store = StoreHolder.store
        // The store listener updates tvProgress on later changes, and the current text is set once
        // here. The cast throws if the state is not a ProgressState.
        store.listener = ProgressTextListener(this, tvProgress, 22)
        tvProgress.setText((store.state as ProgressState).progressText)

        AdjustBridge.registerAndGetInstance(getApplication(), webView)

        var pixelBridgeEnabled = true
        val release = android.os.Build.VERSION.RELEASE
        val parts = release.split(".")
        val major = if (parts.size > 0) parts[0].toInt() else 0
        val minor = if (parts.size > 1) parts[1].toInt() else 0
        // Parses the major and minor parts of the OS release: "4.1.2" gives 4.1 and disables the
        // bridge, while "11" gives 11.0 and keeps it.
        if (major < 4 || (major == 4 && minor <= 1)) {
            var logKey: String? = null
            // The tag is read only if CrashShield has not flagged WebViewSupport. A throw is
            // reported to CrashShield and the message is logged with a null tag.
            if (!CrashShield.isCrashing(WebViewSupport::class.java)) {
                try {
                    logKey = WebViewSupport.tag
                } catch (e: Throwable) {
                    CrashShield.handleThrowable(WebViewSupport::class.java, e)
                    logKey = null
                }
            }
            InternalLogger.log(LoggingBehavior.DEVELOPER_ERRORS, logKey, "augmentWebView is only available for Android SDK version >= 17 on devices running Android >= 4.2")
            pixelBridgeEnabled = false
        }

        if (pixelBridgeEnabled) {
            // The interface name is the application ID followed by "fbmq_".
            webView.addJavascriptInterface(FbmqBridge(this), SdkUtils.applicationId() + "fbmq_")
        }

        val registry = RegistryHolder.registry
        synchronized(registry) {
            // Added under the registry's lock; onDestroy removes it under the same lock.
            registry.activities.add(this)
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(this.webView, true)

        // Stripped the same way as the code compared in onMainPageShown.
        siteCode = AppState.readString(CCAppClient.appContext, "siteCode").replace("s", "")

        val router = BridgeRouterHolder.router
        // The router is bound to this WebView, and handlers are keyed by message name;
        // PASS_KEY_REG and PASS_KEY_SIGN_IN share handler kind 1.
        router.webView = webView
        router.register("READ_CLIPBOARD_TEXT", BridgeHandler(2))
        router.register("EXIT_APP", BridgeHandler(0))
        router.register("PASS_KEY_REG", BridgeHandler(1))
        router.register("PASS_KEY_SIGN_IN", BridgeHandler(1))
        router.register("UPDATE_STATUS_BAR_COLOR", BridgeHandler(3))
        router.register("GEE_TOKEN", GeeTokenHandler())
    }

    override fun onDestroy() {
        AdjustBridge.unregister()
        super.onDestroy()

        // The receiver is unregistered only when a task holding one exists, then the task is
        // dropped.
        val dt = downloadTask
        if (null != dt) {
            val recv = dt.receiver
            if (null != recv) {
                unregisterReceiver(recv)
            }
            downloadTask = null
        }

        val registry = RegistryHolder.registry
        synchronized(registry) {
            registry.activities.remove(this)
        }

        val executor = SdkCore.executor
        // The shared SdkCore executor is shut down each time an instance of this activity is
        // destroyed.
        if (null != executor) {
            executor.shutdown()
        }
    }

    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        val dispatcher = CCAppClient.mainHandler
        try {
            // Each download is handed to UrlDownloader with a callback tied to the main handler;
            // an exception thrown while starting it is printed.
            val downloader = UrlDownloader()
            val callback = DownloadCallback(dispatcher, this, url, 4)
            downloader.download(url, callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        Adjust.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1001 -> {
                // Storage permission result for saving an image
                var denied: Boolean
                // The current permission state is rechecked instead of reading grantResults:
                // READ_MEDIA_IMAGES on Android 13 and later, WRITE_EXTERNAL_STORAGE before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    denied = ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED
                } else {
                    denied = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                }
                if (!denied && !TextUtils.isEmpty(pendingDownloadUrl)) {
                    downloadImageFromUrl(pendingDownloadUrl)
                    pendingDownloadUrl = ""
                }
            }

            1002 -> {
                // Camera permission for a pending web permission request
                val req = pendingPermissionRequest
                // If the camera permission is granted, all resources of the web request are
                // granted, otherwise it is denied. The field is not cleared afterwards.
                if (null != req) {
                    val granted = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        req.grant(req.resources)
                    } else {
                        req.deny()
                    }
                }
            }
        }
    }

    override fun onResume() {
        Adjust.onResume()
        super.onResume()

        // Reloads when more than 600000 ms (10 minutes) have passed since the last onStop, then
        // resets the timestamp.
        if (System.currentTimeMillis() - lastStopTime > 600000L) {
            webView.reload()
            lastStopTime = System.currentTimeMillis()
        }

        // Dispatch a synthetic touch event to the WebView
        val evt = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100L, MotionEvent.ACTION_DOWN, 1.0f, 1.0f, 0)
        // A single ACTION_DOWN at (1,1) is sent with no matching ACTION_UP, and the event is
        // recycled after dispatch.
        webView.dispatchTouchEvent(evt)
        evt.recycle()
    }

    override fun onStop() {
        super.onStop()
        // onResume measures its reload interval from this timestamp.
        lastStopTime = System.currentTimeMillis()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Every time focus is gained, ActivityTask 2 runs on a new thread.
            val thread = Thread(ActivityTask(this, 2))
            thread.start()
        }
    }
}
