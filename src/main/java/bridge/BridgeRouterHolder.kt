/*
 * Routes page messages by type to registered handlers. Each answer goes back by evaluating
 * window.jsBridgeCallback in the registered WebView on the main thread, and BridgeRouterHolder
 * keeps the one shared router.
 */
package bridge

import android.webkit.WebView
import com.melnovio.client.CCAppClient
import org.json.JSONObject

interface BridgeMessageHandler {
    fun handle(type: String, data: String)
}

class MessageRouter {
    var webView: WebView? = null
    private val handlers = HashMap<String, BridgeMessageHandler>()

    fun register(type: String, handler: BridgeMessageHandler) {
        handlers[type] = handler
    }

    fun dispatch(type: String, data: String) {
        val handler = handlers[type]
        // An unregistered type gets an error reply rather than an exception.
        if (handler == null) fail(type, "unknown type: $type") else handler.handle(type, data)
    }

    fun reply(type: String, result: String) {
        // Replies are dropped silently while no WebView is set.
        val view = webView ?: return
        CCAppClient.mainHandler.post {
            // JSONObject.quote turns the result into a JavaScript string literal, so hi becomes
            // "hi".
            view.evaluateJavascript("javascript:window.jsBridgeCallback('$type', ${JSONObject.quote(result)})", null)
        }
    }

    fun fail(type: String, message: String?) {
        // Errors are wrapped as {"error": message}, and a null message becomes "null".
        reply(type, JSONObject().put("error", "" + message).toString())
    }
}

object BridgeRouterHolder {
    val router = MessageRouter()
}
