package bridge

import android.app.Activity
import android.content.ClipboardManager
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.CredentialManager
import android.credentials.CredentialOption
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.graphics.Color
import android.os.Bundle
import android.os.OutcomeReceiver
import util.PrefsStore
import util.RegistryHolder

private const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"

class BridgeHandler(val id: Int) : BridgeMessageHandler {

    override fun handle(type: String, data: String) {
        val router = BridgeRouterHolder.router
        val activity = router.webView!!.context as Activity
        try {
            when (id) {
                0 -> {
                    val registry = RegistryHolder.registry
                    synchronized(registry) { registry.activities.toList() }.forEach { it.finish() }
                    router.reply(type, "ok")
                }
                1 -> passKey(activity, type, data)
                2 -> {
                    val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip
                    router.reply(type, if (clip == null || clip.itemCount == 0) "" else clip.getItemAt(0).coerceToText(activity).toString())
                }
                3 -> {
                    activity.window.statusBarColor = Color.parseColor(data)
                    router.reply(type, "ok")
                }
            }
        } catch (e: Exception) {
            router.fail(type, e.toString())
        }
    }

    /** PASS_KEY_REG creates, PASS_KEY_SIGN_IN gets a passkey for the request JSON in `data`. */
    private fun passKey(activity: Activity, type: String, data: String) {
        val router = BridgeRouterHolder.router
        val manager = activity.getSystemService(CredentialManager::class.java) ?: throw IllegalStateException("no credential service")
        val request = Bundle()
        request.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", data)
        if (type == "PASS_KEY_REG") {
            manager.createCredential(activity, CreateCredentialRequest.Builder(PUBLIC_KEY, request, request).build(), null, activity.mainExecutor,
                object : OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> {
                    override fun onResult(result: CreateCredentialResponse) =
                        router.reply(type, "" + result.data.getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"))

                    override fun onError(error: CreateCredentialException) = router.fail(type, error.message)
                })
        } else {
            val option = CredentialOption.Builder(PUBLIC_KEY, request, request).build()
            manager.getCredential(activity, GetCredentialRequest.Builder(Bundle()).addCredentialOption(option).build(), null, activity.mainExecutor,
                object : OutcomeReceiver<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) =
                        router.reply(type, "" + result.credential.data.getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"))

                    override fun onError(error: GetCredentialException) = router.fail(type, error.message)
                })
        }
    }
}

/** GEE_TOKEN: keeps a given captcha token and answers the kept one. */
class GeeTokenHandler : BridgeMessageHandler {
    override fun handle(type: String, data: String) {
        if (data.isNotEmpty()) PrefsStore.putString("gee_token", data)
        BridgeRouterHolder.router.reply(type, PrefsStore.getPrefs().getString("gee_token", "")!!)
    }
}
