/*
 * No-argument function holding the activity, and calling it runs securityLambda36 on it.
 */
package ir.alrelix.mobile

class AccountSettingsActivityLambda48(private val `activity`: AccountSettingsActivity) : (() -> Unit) {
  override fun invoke(): Unit = AccountSettingsActivity.`securityLambda36`(activity)
}
