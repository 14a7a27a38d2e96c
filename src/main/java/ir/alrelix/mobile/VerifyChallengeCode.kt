/*
 * Reads the field's text once, at call time, and suspends while the account verifies it.
 */
package ir.alrelix.mobile

import android.widget.EditText

internal suspend fun ConnectedActivity.verifyChallengeCode(code: EditText) {
    app.account.verify(code.text.toString())
}
