/*
 * Wraps an HTTP status, a JSON body and an optional server time, and keeps the body out of
 * toString.
 */
package ir.alrelix.mobile.network

import org.json.JSONObject
import kotlin.text.take

data class ApiResult(val status: Int, val body: JSONObject, val serverNow: Long? = null) {
    override fun toString() = "ApiResult(status=$status, body=redacted)"

    fun requireSuccess(): JSONObject {
        // Any status outside 2xx throws ApiFailure with the body's code and its error text, cut to
        // 300 characters, defaulting to "Request failed".
        if (status !in 200..299) {
            throw ApiFailure(
                status,
                body.optString("code"),
                body.optString("error", "Request failed").take(300),
            )
        }
        return body
    }
}
