/*
 * Holds one target at a time for the ViewModel's lifetime, calling its subscription with true on
 * attach and false on release; hide releases only when not recreating, and onCleared releases.
 */
package ir.alrelix.mobile

import androidx.lifecycle.ViewModel

class VideoViewerLease : ViewModel() {
    private val owner = Any()
    private var target: Any? = null
    private var watch: ((Any, Boolean) -> Unit)? = null

    // Switches the lease to a new target, releasing the previous one first.
    fun attach(value: Any?, subscription: (Any, Boolean) -> Unit) {
        // Identity check: reattaching the same target is a no-op.
        if (value === target) return
        release()
        if (value == null) return
        target = value
        watch = subscription
        subscription(owner, true)
    }

    fun hide(recreating: Boolean) {
        if (!recreating) release()
    }

    fun release() {
        // Fields are cleared before the callback runs, so a callback that reenters attach or
        // release sees nothing attached.
        val current = watch
        watch = null
        target = null
        current?.invoke(owner, false)
    }

    override fun onCleared() = release()
}
