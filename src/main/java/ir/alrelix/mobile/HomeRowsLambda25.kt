/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda25.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda25(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda25(this.activity);
   }
}
