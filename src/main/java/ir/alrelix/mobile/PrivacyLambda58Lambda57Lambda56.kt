/*
 * Callback with no arguments that passes the activity and HistoryPreferences fixed at construction
 * to SettingsActivity.privacyLambda58Lambda57Lambda56.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.HistoryPreferences

internal class PrivacyLambda58Lambda57Lambda56(private val activity: SettingsActivity, private val preferences: HistoryPreferences) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.privacyLambda58Lambda57Lambda56(this.activity, this.preferences);
   }
}
