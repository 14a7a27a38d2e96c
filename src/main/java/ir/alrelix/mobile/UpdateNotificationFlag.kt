/*
 * Builds a one-key JSON object mapping field to value, so "x" with true gives {"x":true}, and
 * sends it with the token through accountSync.updateNotifications.
 */
package ir.alrelix.mobile

import org.json.JSONObject

internal suspend fun AccountSettingsActivity.updateNotificationFlag(
  field: String,
  value: Boolean,
  token: String
) {
  val payload = JSONObject().put(field,
      value)
  app.accountSync.updateNotifications(payload,
      token)
}
