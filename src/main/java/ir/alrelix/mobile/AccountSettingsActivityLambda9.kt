/*
 * No-argument function holding the activity, and calling it runs alertsLambda62Lambda61 on it.
 */
package ir.alrelix.mobile

class AccountSettingsActivityLambda9(private val `activity`: AccountSettingsActivity) : (() -> Unit) {
  override fun invoke(): Unit = AccountSettingsActivity.`alertsLambda62Lambda61`(activity)
}
