/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda30.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda30(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda30(this.activity);
   }
}
