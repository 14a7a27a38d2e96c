/*
 * Holds an activity, a session record, a shared object holder, an edit text and a linked set, and
 * on run() passes all five in that order to ConnectedActivity.`createGroup$lambda$105`.
 */
package ir.alrelix.mobile

import android.widget.EditText
import ir.alrelix.mobile.data.SessionRecord
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

class `ConnectedActivity$$ExternalSyntheticLambda0`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val record: SessionRecord,
    @JvmField val ref: Ref.ObjectRef<*>,
    @JvmField val editText: EditText,
    @JvmField val items: LinkedHashSet<*>
) : Runnable {
    override fun run() {
        ConnectedActivity.`createGroup$lambda$105`(activity, record, ref, editText, items)
    }
}
