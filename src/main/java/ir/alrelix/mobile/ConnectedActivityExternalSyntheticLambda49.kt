/*
 * Wraps one EditText so passwordRoomLambda254 can be called on it as a Function0.
 */
package ir.alrelix.mobile

import android.widget.EditText

class ConnectedActivityExternalSyntheticLambda49(
    val text: EditText
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.passwordRoomLambda254(this.text)
    }
}
