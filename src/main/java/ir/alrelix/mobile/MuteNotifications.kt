package ir.alrelix.mobile

import org.json.JSONObject

// Mutes for one hour when not muted, otherwise clears the mute.
internal suspend fun AccountSettingsActivity.muteNotifications(mutedUntil: Long?,
    token: String) {
  // One hour is 60 * 60 * 1000 = 3,600,000 ms added to the current epoch millis.
  val value = mutedUntil ?: (System.currentTimeMillis() + 60 * 60 * 1000L)
  val payload = JSONObject().put("mutedUntil",
      if (mutedUntil == null) value else JSONObject.NULL)
  app.accountSync.updateNotifications(payload, token)
}
