/*
 * Reads the app_id string resource through the application context, and LoggingBehavior has a
 * single value.
 */
package sdk

import com.melnovio.client.CCAppClient
import com.tzmecg.yvmys1601.uupj.R

enum class LoggingBehavior { DEVELOPER_ERRORS }

object SdkUtils {
    fun applicationId(): String = CCAppClient.appContext.getString(R.string.app_id)
}
