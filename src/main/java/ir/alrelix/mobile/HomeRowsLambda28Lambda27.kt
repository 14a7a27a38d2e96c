/*
 * Callback with no arguments that passes the stored activity to
 * SettingsActivity.homeRowsLambda28Lambda27.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda28Lambda27(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda28Lambda27(this.activity);
   }
}
