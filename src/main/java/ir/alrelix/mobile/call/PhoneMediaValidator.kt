/*
 * Adapts a phone media endpoint's validate call into a plain string-to-string function.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.media.PhoneMediaEndpoint

internal class PhoneMediaValidator(
    private val endpoint: PhoneMediaEndpoint,
) : (String) -> String {
    override fun invoke(value: String): String = endpoint.validate(value)
}
