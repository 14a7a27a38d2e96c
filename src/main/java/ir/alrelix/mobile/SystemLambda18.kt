/*
 * Callback with no arguments that passes the stored activity and Intent to
 * SettingsActivity.systemLambda18.
 */
package ir.alrelix.mobile

import android.content.Intent

internal class SystemLambda18(private val activity: SettingsActivity, private val intent: Intent) : Function0<Unit> {
   override fun invoke() {
      SettingsActivity.systemLambda18(activity, intent);
   }
}
