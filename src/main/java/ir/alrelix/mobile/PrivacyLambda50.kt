/*
 * Audience callback that passes each Audience it receives, together with the stored activity, to
 * SettingsActivity.privacyLambda50.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Audience

internal class PrivacyLambda50(private val activity: SettingsActivity) : Function1<Audience, Unit> {
   override fun invoke(audience: Audience) {
      SettingsActivity.privacyLambda50(this.activity, audience);
   }
}
