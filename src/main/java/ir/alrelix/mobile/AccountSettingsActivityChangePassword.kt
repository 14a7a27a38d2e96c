/*
 * Sends the current, new and confirmation field texts to app.security as one password change.
 */
package ir.alrelix.mobile

import android.widget.EditText

internal suspend fun AccountSettingsActivity.submitPasswordChange(current: EditText, next: EditText, confirm: EditText) {
    app.security.changePassword(current.text.toString(), next.text.toString(), confirm.text.toString())
    // Clear the fields only once the change has succeeded
    if (app.security.state.value.feedback?.startsWith("Password changed") == true) {
        // On failure the fields keep their text so the user can correct it.
        current.text.clear(); next.text.clear(); confirm.text.clear()
    }
}
