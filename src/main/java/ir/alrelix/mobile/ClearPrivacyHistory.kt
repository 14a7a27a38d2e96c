package ir.alrelix.mobile

import ir.alrelix.mobile.model.HistoryPreferences

/**
 * Only history's revision is sent, together with the owned value.
 */
private suspend fun SettingsActivity.clearPrivacyHistory(
  history: HistoryPreferences,
  owned: String,
) = app.privacy.clearHistory(history.revision, owned)
