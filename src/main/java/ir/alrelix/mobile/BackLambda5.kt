/*
 * Callback with no arguments that passes its stored SettingsActivity to
 * SettingsActivity.backLambda5.
 */
package ir.alrelix.mobile

internal class BackLambda5(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.backLambda5(this.activity);
   }
}
