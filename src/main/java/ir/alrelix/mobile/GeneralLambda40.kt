/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.generalLambda40.
 */
package ir.alrelix.mobile

internal class GeneralLambda40(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.generalLambda40(this.activity);
   }
}
