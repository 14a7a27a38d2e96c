/*
 * Callback with no arguments that passes the stored activity and target string to
 * SettingsActivity.openLambda6.
 */
package ir.alrelix.mobile

internal class OpenLambda6(private val activity: SettingsActivity, private val target: String) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.openLambda6(this.activity, this.target);
   }
}
