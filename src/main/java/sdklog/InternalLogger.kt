/*
 * Debug-logs a message prefixed with its behavior, as in "DEVELOPER_ERRORS: msg", and uses a
 * default tag when none is given.
 */
package sdklog

import logging.Logger
import sdk.LoggingBehavior

object InternalLogger {
    fun log(behavior: LoggingBehavior, tag: String?, msg: String) {
        Logger.debug(tag ?: "InternalLogger", "$behavior: $msg")
    }
}
