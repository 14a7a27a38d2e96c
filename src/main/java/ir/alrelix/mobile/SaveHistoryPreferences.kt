/*
 * Saves the chosen history audience through app.privacy, passing the preferences' tracking field
 * and the owned value.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Audience
import ir.alrelix.mobile.model.HistoryPreferences

internal suspend fun SettingsActivity.saveHistoryPreferences(
  history: HistoryPreferences,
  value: Audience,
  owned: String,
) = app.privacy.history(history.tracking, value, owned)
