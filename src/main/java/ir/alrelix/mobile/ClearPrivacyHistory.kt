/*
 * Clears privacy history through app.privacy, passing the preferences' revision and the owned
 * value.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.HistoryPreferences

internal suspend fun SettingsActivity.clearPrivacyHistory(
  history: HistoryPreferences,
  owned: String,
) = app.privacy.clearHistory(history.revision, owned)
