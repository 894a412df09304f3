/*
 * Loads the site_codes string array once into a list and shares it through a lazily built
 * instance, so the application context must already be set.
 */
package analytics

import com.melnovio.client.CCAppClient
import com.tzmecg.yvmys1601.uupj.R

class SiteCodeRegistry {
    val codes: List<String> = CCAppClient.appContext.resources.getStringArray(R.array.site_codes).toList()

    companion object {
        val instance by lazy { SiteCodeRegistry() }
    }
}
