package callback

typealias TokenCallback = core.JsResultCallback
