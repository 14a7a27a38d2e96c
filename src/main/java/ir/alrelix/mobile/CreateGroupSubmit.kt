/*
 * Creates a group from the typed name and the chosen ids, kept in insertion order, then opens it
 * only when the dialog is still valid and a session came back.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.widget.EditText
import ir.alrelix.mobile.data.SessionRecord
import kotlin.jvm.internal.Ref

internal suspend fun submitGroup(activity: ConnectedActivity, name: EditText, chosen: LinkedHashSet<String>,
                                 actor: SessionRecord, opened: Ref.ObjectRef<Dialog?>) {
    val session = activity.app.groups.create(name.text.toString(), chosen.toList())
    // The group is created before this check, so a failed check skips only the opening, not the
    // creation.
    if (activity.createGroupValid(actor, opened) && session != null) {
        activity.activeDialog?.dismiss()
        activity.openGroup(session)
    }
}
