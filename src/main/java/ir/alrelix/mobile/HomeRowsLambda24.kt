/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda24.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda24(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda24(this.activity);
   }
}
