/*
 * Exposes NativeApplication.profileMediaChanged as a two-argument function value, passing the
 * media kind and JSON payload straight through.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ProfileMediaKind
import org.json.JSONObject

internal class ProfileMediaChangeListener(private val receiver: NativeApplication) : (ProfileMediaKind, JSONObject) -> Unit { override fun invoke(p1: ProfileMediaKind, p2: JSONObject) = receiver.profileMediaChanged(p1, p2) }
