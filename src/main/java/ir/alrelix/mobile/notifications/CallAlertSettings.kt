/*
 * Stores per-owner call and message alert toggles in private shared preferences, under keys
 * prefixed by the owner. Each write bumps a revision counter so observers of revision know to
 * re-read. Reads for an owner that fails PostFields.validId return everything off, and writes for
 * such an owner throw.
 */
package ir.alrelix.mobile.notifications

import android.content.Context
import android.content.SharedPreferences
import ir.alrelix.mobile.model.PostFields
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CallAlertSettings(context: Context) {
    private val store: SharedPreferences = context.getSharedPreferences("call_alerts", Context.MODE_PRIVATE)
    private val updates = MutableStateFlow(0L)
    val revision: StateFlow<Long> = updates.asStateFlow()

    fun messages(owner: String) = PostFields.validId(owner) && store.getBoolean("$owner.messages", true)
    /**
     * Message previews default to off, while call previews in get default to on.
     */
    fun messagePreviews(owner: String) = PostFields.validId(owner) && store.getBoolean("$owner.messagePreviews", false)

    /**
     * A null argument leaves its stored value unchanged, but the revision still increments.
     */
    fun setMessages(owner: String, enabled: Boolean? = null, previews: Boolean? = null) {
        require(PostFields.validId(owner))
        store.edit().apply {
            enabled?.let { putBoolean("$owner.messages", it) }
            previews?.let { putBoolean("$owner.messagePreviews", it) }
        }.apply()
        updates.value += 1
    }
    fun get(owner: String) = if (PostFields.validId(owner)) CallAlertPreference(
        incoming = store.getBoolean("$owner.incoming", true),
        previews = store.getBoolean("$owner.previews", true),
    ) else CallAlertPreference(false, false)

    fun set(owner: String, incoming: Boolean? = null, previews: Boolean? = null) {
        require(PostFields.validId(owner))
        store.edit().apply {
            incoming?.let { putBoolean("$owner.incoming", it) }
            previews?.let { putBoolean("$owner.previews", it) }
        }.apply()
        updates.value += 1
    }
}
