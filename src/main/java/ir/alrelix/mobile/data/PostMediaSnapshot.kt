/*
 * Immutable view of post media selection: prepared items, picking and preparing flags, a byte
 * count, a lock flag and an error.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.PreparedPostMedia

data class PostMediaSnapshot(
    val items: List<PreparedPostMedia> = emptyList(),
    val picking: Boolean = false,
    val preparing: Boolean = false,
    val bytes: Long = 0,
    val locked: Boolean = false,
    val error: String? = null
)
