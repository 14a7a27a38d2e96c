/*
 * Callback with no arguments that passes the stored activity to SettingsActivity.homeRowsLambda22.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda22(private val activity: SettingsActivity) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.homeRowsLambda22(this.activity);
   }
}
