/*
 * On each invoke, returns `joinCodeDialog$lambda$239` for the stored edit text.
 */
package ir.alrelix.mobile

import android.widget.EditText

class `ConnectedActivity$$ExternalSyntheticLambda119`(
    @JvmField val editText: EditText
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`joinCodeDialog$lambda$239`(editText)
    }
}
