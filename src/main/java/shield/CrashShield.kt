package shield

import logging.Logger

/** Marks owners whose code threw, so that callers can skip them. */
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
