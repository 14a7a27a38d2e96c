/*
 * Applies each GroupSnapshot from a flow to the create-group dialog. It shows the snapshot's
 * error, sets the submit label by the creating flag, and reruns validation. Emissions are dropped
 * once createGroupValid rejects the actor and dialog.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import ir.alrelix.mobile.data.GroupSnapshot
import ir.alrelix.mobile.data.SessionRecord
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class GroupSnapshotCollector(
    private val feedback: TextView, private val submit: Ref.ObjectRef<TextView?>,
    private val activity: ConnectedActivity, private val actor: SessionRecord, private val opened: Ref.ObjectRef<Dialog?>,
    private val name: EditText, private val chosen: LinkedHashSet<String>, private val count: TextView,
) : FlowCollector<GroupSnapshot> {
    override suspend fun emit(value: GroupSnapshot) {
        if (!activity.createGroupValid(actor, opened)) return
        // A null error clears the feedback text instead of leaving an old message.
        feedback.text = value.error.orEmpty()
        // submit is a shared reference that may still be empty, and then the label change is
        // skipped.
        submit.element?.text = if (value.creating) "Creating group" else "Create group"
        createGroupValidate(submit, activity, name, chosen, count, actor, opened)
    }
}
