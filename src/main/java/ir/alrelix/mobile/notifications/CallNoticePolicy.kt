package ir.alrelix.mobile.notifications

import ir.alrelix.mobile.data.SessionRecord
import org.json.JSONObject
import java.security.MessageDigest

/**
 * A null profile, or one still requiring email verification, is not ready.
 */
fun notificationProfileReady(profile: JSONObject?) =
    profile != null && !profile.optBoolean("emailVerificationRequired")

// Lower-case hex SHA-256 of the token, so the raw token never ends up in notifications.
internal fun fingerprint(token: String) =
    MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * A new token gives a new owner, so tickets made under the old token stop matching.
 */
fun notificationOwner(record: SessionRecord) = fingerprint(record.token)
