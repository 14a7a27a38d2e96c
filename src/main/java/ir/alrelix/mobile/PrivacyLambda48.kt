/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.privacyLambda48.
 */
package ir.alrelix.mobile

internal class PrivacyLambda48(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.privacyLambda48(this.activity);
   }
}
