/*
 * Single-value state store shared through StoreHolder. Each assignment stores the value and then
 * notifies the one listener synchronously on the assigning thread.
 */
package store

import util.ProgressState

interface StoreListener {
    fun onStateChanged(state: Any)
}

class Store {
    var listener: StoreListener? = null

    var state: Any = ProgressState("")
        set(value) {
            field = value
            listener?.onStateChanged(value)
        }
}

object StoreHolder {
    val store = Store()
}
