/*
 * Runnable that passes the stored activity and one SettingsActivity.Entry row to
 * SettingsActivity.homeRowsLambda34 when run.
 */
package ir.alrelix.mobile

internal class HomeRowsLambda34(private val activity: SettingsActivity, private val row: SettingsActivity.Entry) : Runnable {
   override fun run() {
      SettingsActivity.homeRowsLambda34(this.activity, this.row);
   }
}
