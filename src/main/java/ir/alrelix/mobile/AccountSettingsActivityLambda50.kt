/*
 * Captures the activity and three text fields; invoking it forwards all four, in constructor
 * order, to securityLambda39 for handling together.
 */
package ir.alrelix.mobile

import android.widget.EditText

class AccountSettingsActivityLambda50(
  private val `activity`: AccountSettingsActivity,
  private val
      `first`: EditText,
  private val `second`: EditText,
  private val `third`: EditText,
) : (() -> Unit) {
  override fun invoke(): Unit = AccountSettingsActivity.`securityLambda39`(activity, first, second, third)
}
