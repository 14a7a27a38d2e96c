/*
 * Audience callback that passes each Audience it receives, together with the stored activity and
 * the HistoryPreferences object given at construction, to SettingsActivity.privacyLambda54.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Audience
import ir.alrelix.mobile.model.HistoryPreferences

internal class PrivacyLambda54(private val activity: SettingsActivity, private val preferences: HistoryPreferences) : Function1<Audience, Unit> {
   override fun invoke(audience: Audience) {
      SettingsActivity.privacyLambda54(this.activity, this.preferences, audience);
   }
}
