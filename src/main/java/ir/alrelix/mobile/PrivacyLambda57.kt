/*
 * Callback with no arguments that passes the stored activity and HistoryPreferences to
 * SettingsActivity.privacyLambda57.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.HistoryPreferences

internal class PrivacyLambda57(private val activity: SettingsActivity, private val preferences: HistoryPreferences) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.privacyLambda57(activity, preferences);
   }
}
