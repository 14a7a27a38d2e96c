/*
 * A lifecycle-scoped owner token whose release callback runs once when the ViewModel is cleared.
 */
package ir.alrelix.mobile

import androidx.lifecycle.ViewModel

internal class LiveVideoHostLease : ViewModel() {
    val owner = Any()
    var release: (() -> Unit)? = null

    override fun onCleared() {
        release?.invoke()
        release = null
    }
}
