/*
 * Logs each throwable and remembers its owner, so isCrashing returns true for that owner from then
 * on.
 */
package shield

import logging.Logger

object CrashShield {
    private val crashing = HashSet<Any>()

    @Synchronized
    fun isCrashing(owner: Any) = owner in crashing

    @Synchronized
    fun handleThrowable(owner: Any, e: Throwable) {
        crashing.add(owner)
        Logger.info("CrashShield", "$owner: $e")
    }
}
