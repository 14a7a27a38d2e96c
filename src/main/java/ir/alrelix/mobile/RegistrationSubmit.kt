/*
 * Submits the registration draft to onboarding together with the confirmation field's text, read
 * at the moment of the call.
 */
package ir.alrelix.mobile

import android.widget.EditText

import ir.alrelix.mobile.model.RegistrationInput

internal suspend fun AuthActivity.submitRegistration(draft: RegistrationInput, confirmation: EditText) {
    app.onboarding.submit(draft, confirmation.text.toString())
}
