/*
 * Completes the reset through onboarding with both fields' text, the secret first.
 */
package ir.alrelix.mobile

import android.widget.EditText

internal suspend fun AuthActivity.completeReset(secret: EditText, confirm: EditText) {
    app.onboarding.completeReset(secret.text.toString(), confirm.text.toString())
}
