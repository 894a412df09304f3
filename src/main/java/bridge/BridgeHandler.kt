/*
 * Carries out the page-facing bridge commands that MessageRouter dispatches. BridgeHandler picks
 * its action by the id it was built with, and GeeTokenHandler stores and returns a token. Every
 * path ends in router.reply or router.fail, which post the answer back into the main WebView. Any
 * exception thrown inside the try becomes a failure reply. The passkey path answers later, through
 * the receiver that answer builds, on the activity's main executor.
 */
package bridge

import android.app.Activity
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.credentials.CreateCredentialRequest
import android.credentials.CredentialManager
import android.credentials.CredentialOption
import android.credentials.GetCredentialRequest
import android.graphics.Color
import android.os.Bundle
import android.os.OutcomeReceiver
import util.PrefsStore
import util.RegistryHolder

/**
 * Credential type string given to the platform credential manager, both for creating a passkey and
 * for requesting one.
 */
private const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"

class BridgeHandler(val id: Int) : BridgeMessageHandler {

    override fun handle(type: String, data: String) {
        val router = BridgeRouterHolder.router
        // The activity comes from the router's WebView, which must be set before any handler runs.
        val activity = router.webView!!.context as Activity
        try {
            when (id) {
                0 -> {
                    val registry = RegistryHolder.registry
                    // Finishes every registered activity. It iterates a copy taken under the
                    // registry lock, so the list can change while activities finish.
                    synchronized(registry) { registry.activities.toList() }.forEach { it.finish() }
                    router.reply(type, "ok")
                }
                1 -> passKey(activity, type, data)
                2 -> {
                    val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip
                    // Replies with an empty string when the clipboard holds nothing, and otherwise
                    // with the first item coerced to text.
                    router.reply(type, if (clip == null || clip.itemCount == 0) "" else clip.getItemAt(0).coerceToText(activity).toString())
                }
                3 -> {
                    // parseColor throws for text it cannot read, such as "nope", and the catch
                    // below turns that into an error reply.
                    activity.window.statusBarColor = Color.parseColor(data)
                    router.reply(type, "ok")
                }
            }
        } catch (e: Exception) {
            router.fail(type, e.toString())
        }
    }

    private fun passKey(activity: Activity, type: String, data: String) {
        val manager = activity.getSystemService(CredentialManager::class.java)
        // Throwing here makes handle's catch send a failure reply when the device has no
        // credential service.
        if (manager == null || !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CREDENTIALS)) throw IllegalStateException("no credential service")
        val request = Bundle()
        // The page's JSON goes under the request-JSON key, and the same bundle serves as both the
        // credential data and the candidate query data.
        request.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", data)
        // Any type other than "PASS_KEY_REG" is treated as a sign-in request.
        if (type == "PASS_KEY_REG") {
            manager.createCredential(activity, CreateCredentialRequest.Builder(PUBLIC_KEY, request, request).build(), null, activity.mainExecutor,
                answer(type) { it.data.getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON") })
        } else {
            val option = CredentialOption.Builder(PUBLIC_KEY, request, request).build()
            manager.getCredential(activity, GetCredentialRequest.Builder(Bundle()).addCredentialOption(option).build(), null, activity.mainExecutor,
                answer(type) { it.credential.data.getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON") })
        }
    }

    /**
     * Turns a credential result into a bridge reply, where json picks out the response JSON. A
     * null pick replies with the text "null" because of the string concatenation.
     */
    private fun <R, E : Throwable> answer(type: String, json: (R) -> String?) = object : OutcomeReceiver<R, E> {
        override fun onResult(result: R) = BridgeRouterHolder.router.reply(type, "" + json(result))

        override fun onError(error: E) = BridgeRouterHolder.router.fail(type, error.message)
    }
}

class GeeTokenHandler : BridgeMessageHandler {
    override fun handle(type: String, data: String) {
        // Empty data reads the token without overwriting it, so posting "g1" and then "" answers
        // "g1" both times. The reply is "" when no token was ever stored.
        if (data.isNotEmpty()) PrefsStore.putString("gee_token", data)
        BridgeRouterHolder.router.reply(type, PrefsStore.getPrefs().getString("gee_token", "")!!)
    }
}
