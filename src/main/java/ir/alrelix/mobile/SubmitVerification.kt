/*
 * Submits the code field's text with empty registration values.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.RegistrationInput

internal suspend fun AuthActivity.submitVerification() {
    // The !! throws NullPointerException when code is null.
    app.onboarding.submit(
        RegistrationInput("", "", "", "", ""),
        "",
        code!!.text.toString(),
    )
}
