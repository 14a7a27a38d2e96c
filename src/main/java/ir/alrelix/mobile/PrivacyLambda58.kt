/*
 * Runnable that passes the stored activity and HistoryPreferences to
 * SettingsActivity.privacyLambda58 when run.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.HistoryPreferences

internal class PrivacyLambda58(private val activity: SettingsActivity, private val preferences: HistoryPreferences) : Runnable {
   override fun run() {
      SettingsActivity.privacyLambda58(this.activity, this.preferences);
   }
}
