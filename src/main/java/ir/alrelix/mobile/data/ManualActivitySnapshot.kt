/*
 * Immutable state for a manual game activity; defaults give no game and an expiresAt of 0.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.ManualGame

data class ManualActivitySnapshot(
    val game: ManualGame? = null,
    val expiresAt: Long = 0L,
    val busy: Boolean = false,
    val error: String? = null,
    val stopping: Boolean = false,
)
