/*
 * Callback with no arguments that passes the activity and the url string fixed at construction to
 * SettingsActivity.externalLambda19.
 */
package ir.alrelix.mobile

internal class ExternalLambda19(private val activity: SettingsActivity, private val url: String) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.externalLambda19(this.activity, this.url);
   }
}
