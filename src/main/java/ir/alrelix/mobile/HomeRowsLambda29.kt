/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda29.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda29(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda29(this.activity);
   }
}
