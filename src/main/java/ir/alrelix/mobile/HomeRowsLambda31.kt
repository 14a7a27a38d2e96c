/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda31.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda31(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda31(this.activity);
   }
}
