/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda26.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda26(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda26(this.activity);
   }
}
