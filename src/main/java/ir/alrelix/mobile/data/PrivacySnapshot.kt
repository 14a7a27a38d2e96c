package ir.alrelix.mobile.data

import ir.alrelix.mobile.model.Audience
import ir.alrelix.mobile.model.HistoryPreferences

/** Immutable privacy settings state. */
data class PrivacySnapshot(
    val audience: Audience? = null,
    val history: HistoryPreferences? = null,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val reviewRequired: Boolean = false,
    val error: String? = null,
    val saved: Boolean = false,
)
