/*
 * Keeps an edit text, and each invoke returns whatever ConnectedActivity.`createRoom$lambda$260`
 * returns for it.
 */
package ir.alrelix.mobile

import android.widget.EditText

class `ConnectedActivity$$ExternalSyntheticLambda10`(
    @JvmField val editText: EditText
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`createRoom$lambda$260`(editText)
    }
}
