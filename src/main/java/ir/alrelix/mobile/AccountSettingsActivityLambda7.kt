/*
 * No-argument function holding the activity, and calling it runs devicesLambda47Lambda46 on it.
 */
package ir.alrelix.mobile

class AccountSettingsActivityLambda7(private val `activity`: AccountSettingsActivity) : (() -> Unit) {
  override fun invoke(): Unit = AccountSettingsActivity.`devicesLambda47Lambda46`(activity)
}
