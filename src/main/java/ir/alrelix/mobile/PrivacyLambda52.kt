/*
 * Boolean callback that passes each flag it receives, together with the activity and
 * HistoryPreferences fixed at construction, to SettingsActivity.privacyLambda52.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.HistoryPreferences

internal class PrivacyLambda52(private val activity: SettingsActivity, private val preferences: HistoryPreferences) : Function1<Boolean, Unit> {
   override fun invoke(enabled: Boolean) {
      SettingsActivity.privacyLambda52(this.activity, this.preferences, enabled);
   }
}
