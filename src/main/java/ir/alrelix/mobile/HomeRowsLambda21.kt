/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda21.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda21(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda21(this.activity);
   }
}
