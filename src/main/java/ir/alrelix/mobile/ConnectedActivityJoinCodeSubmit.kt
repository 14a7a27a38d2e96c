/*
 * Submits a room join code and, while the same session and dialog remain, re-enables the inputs
 * and then either opens the rooms screen or shows an error.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun ConnectedActivity.joinCodeSubmit(
    token: String,
    routeKey: String,
    expectedToken: String,
    dialog: Dialog,
    busy: Ref.BooleanRef,
    code: EditText,
    key: EditText,
    status: TextView,
) {
    val completed = app.rooms.joinCode(token, routeKey)
    // The token captured before the call is compared afterwards, so a sign-out or a replaced
    // dialog during the request discards the result.
    if (expectedToken != app.account.state.value.session?.token || !started || activeDialog != dialog) return
    busy.element = false; code.isEnabled = true; key.isEnabled = true
    if (completed) { dialog.dismiss(); destination = "rooms"; threadId = null; showRoom = true; render() }
    else status.text = app.rooms.state.value.error ?: "Room entry was not confirmed."
}
