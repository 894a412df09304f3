/*
 * Application subclass that records the application context for helpers that have no Context of
 * their own. It also starts the analytics SDK with the server URL from resources.
 */
package com.melnovio.client

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tzmecg.yvmys1601.uupj.R

class CCAppClient : Application() {

    companion object {
        /**
         * Set in onCreate, and reading it earlier throws. Every helper that uses it therefore
         * depends on the application having been created.
         */
        lateinit var appContext: Context
        val mainHandler = Handler(Looper.getMainLooper())
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        SensorsDataAPI.startWithConfigOptions(this, SAConfigOptions(getString(R.string.sa_server_url)))
    }
}
