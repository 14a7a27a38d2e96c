/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda28.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda28(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda28(this.activity);
   }
}
