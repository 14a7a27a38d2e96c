/*
 * Reruns createGroupValidate on each text change of the field it watches, so the submit state
 * follows the typed text. It shares the submit and dialog references and the selection set with
 * the other dialog callbacks.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import ir.alrelix.mobile.data.SessionRecord
import kotlin.jvm.internal.Ref

class GroupValidationWatcher(
    private val submit: Ref.ObjectRef<TextView?>, private val activity: ConnectedActivity, private val name: EditText,
    private val chosen: LinkedHashSet<String>, private val count: TextView, private val actor: SessionRecord,
    private val opened: Ref.ObjectRef<Dialog?>,
) : TextWatcher {
    /**
     * The before and after hooks do nothing, and only the in-progress change triggers validation.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // this.count is the counter TextView, not the Int count parameter of this method.
        createGroupValidate(submit, activity, name, chosen, this.count, actor, opened)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
