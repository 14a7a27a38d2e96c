/*
 * On run, passes a shared flag holder, the activity, a room action scope, two edit texts, a text
 * view and a string to `joinCodeDialog$lambda$237`.
 */
package ir.alrelix.mobile

import android.widget.EditText
import android.widget.TextView
import ir.alrelix.mobile.model.RoomActionScope
import kotlin.jvm.internal.Ref

class `ConnectedActivity$$ExternalSyntheticLambda116`(
    @JvmField val flag: Ref.BooleanRef,
    @JvmField val activity: ConnectedActivity,
    @JvmField val scope: RoomActionScope,
    @JvmField val firstEditText: EditText,
    @JvmField val secondEditText: EditText,
    @JvmField val textView: TextView,
    @JvmField val value: String
) : Runnable {
    override fun run() {
        ConnectedActivity.`joinCodeDialog$lambda$237`(flag, activity, scope, firstEditText, secondEditText, textView, value)
    }
}
