/*
 * No-argument function holding the activity, and calling it runs securityLambda35 on it.
 */
package ir.alrelix.mobile

class AccountSettingsActivityLambda47(private val `activity`: AccountSettingsActivity) : (() -> Unit) {
  override fun invoke(): Unit = AccountSettingsActivity.`securityLambda35`(activity)
}
