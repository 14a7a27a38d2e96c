/*
 * Reads the server's registration policy; parse throws a JSONException unless all three flags are
 * present and readable as booleans, so none is defaulted.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

/** Registration policy exposed by the server. */
data class RegistrationPolicy(
    val enabled: Boolean,
    val emailRequired: Boolean,
    val inviteRequired: Boolean,
) {
    companion object {
        fun parse(value: JSONObject) = RegistrationPolicy(
            enabled = value.getBoolean("enabled"),
            emailRequired = value.getBoolean("emailRequired"),
            inviteRequired = value.getBoolean("inviteRequired"),
        )
    }
}
