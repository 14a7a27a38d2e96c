/*
 * Holds an activity and a signed-in device as a no-argument function, and invoking it passes both,
 * unchanged, to devicesLambda42Lambda41.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.SignedInDevice

class AccountSettingsActivityLambda44(private val `activity`: AccountSettingsActivity, private val
    `device`: SignedInDevice) : (() -> Unit) {
  override fun invoke(): Unit = AccountSettingsActivity.`devicesLambda42Lambda41`(activity, device)
}
