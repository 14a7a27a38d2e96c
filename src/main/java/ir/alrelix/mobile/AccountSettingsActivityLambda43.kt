/*
 * Turns a captured activity and text into a no-argument function that passes both to
 * alertsLambda69Lambda68.
 */
package ir.alrelix.mobile

class AccountSettingsActivityLambda43(private val `activity`: AccountSettingsActivity, private val `text`: String) : (() -> Unit) {
  override fun invoke(): Unit = AccountSettingsActivity.`alertsLambda69Lambda68`(activity, text)
}
