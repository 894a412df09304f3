/*
 * Holds click-tracking values parsed from query-style text and rebuilds them as a URL suffix, all
 * through one shared instance.
 */
package core

class TrackingParams {
    var fbclid = ""
    var clickId = ""
    var ttclid = ""
    var adid = ""
    var adidCode = ""

    fun update(text: String) {
        for (pair in text.trim().split("&")) {
            // Limit 2 keeps any further "=" inside the value. Parts without "=" are skipped,
            // unknown keys are ignored, and a later duplicate overwrites an earlier one.
            val kv = pair.split("=", limit = 2)
            if (kv.size < 2) continue
            when (kv[0]) {
                "fbclid" -> fbclid = kv[1]
                "click_id" -> clickId = kv[1]
                "ttclid" -> ttclid = kv[1]
                "adid" -> adid = kv[1]
                "adid_code" -> adidCode = kv[1]
            }
        }
    }

    fun buildQuery(): String {
        // Every parameter starts with "&", so fbclid f1 and click_id c1 give
        // "/?&fbclid=f1&click_id=c1", and no values at all give "/?".
        val query = StringBuilder("/?")
        if (fbclid.isNotEmpty()) query.append("&fbclid=").append(fbclid)
        if (clickId.isNotEmpty()) query.append("&click_id=").append(clickId)
        if (ttclid.isNotEmpty()) query.append("&ttclid=").append(ttclid)
        // adid takes precedence over adidCode, and whichever is used is sent under the adid name.
        val id = adid.ifEmpty { adidCode }
        if (id.isNotEmpty()) query.append("&adid=").append(id)
        return query.toString()
    }

    companion object {
        private val instance = TrackingParams()

        fun get() = instance
    }
}
