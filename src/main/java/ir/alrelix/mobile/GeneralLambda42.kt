/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.generalLambda42.
 */
package ir.alrelix.mobile

internal class GeneralLambda42(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.generalLambda42(this.activity);
   }
}
