package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.PresenceView

/** Immutable presence state: the owner, the chosen preference and the presence rows keyed by id. */
data class PresenceSnapshot(
    val owner: String? = null,
    val preference: String? = null,
    val rows: Map<String, PresenceView> = emptyMap(),
    val busy: Boolean = false,
    val error: String? = null,
)
