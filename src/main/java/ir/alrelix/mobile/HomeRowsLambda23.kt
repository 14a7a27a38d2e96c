/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda23.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda23(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda23(this.activity);
   }
}
