// Stand-in for the Zalo SDK (not served here; a sign-in service is not rebuilt): it takes every activity
// result, logs it and claims none, as no Zalo login is ever started.
package com.zing.zalo.zalosdk.oauth

import android.app.Activity
import android.content.Intent
import android.util.Log

enum class ZaloSDK {
    Instance;

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Log.d("ZaloSDK", "onActivityResult $requestCode $resultCode")
        return false
    }
}
