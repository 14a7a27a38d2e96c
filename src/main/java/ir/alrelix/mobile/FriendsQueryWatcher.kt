/*
 * Reruns createGroupFriends on every text change of the field it watches. Each call gets the same
 * people list, selection set, submit and dialog references the watcher was built with, so the
 * selection survives the rebuild. Only onTextChanged acts, and the before and after hooks do
 * nothing.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import ir.alrelix.mobile.data.SessionRecord
import kotlin.jvm.internal.Ref

class FriendsQueryWatcher(
    private val people: LinearLayout, private val query: EditText, private val activity: ConnectedActivity,
    private val chosen: LinkedHashSet<String>,
    private val submit: Ref.ObjectRef<TextView?>, private val name: EditText, private val count: TextView,
    private val actor: SessionRecord, private val opened: Ref.ObjectRef<Dialog?>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // this.count is the counter TextView, while a bare count here would be onTextChanged's Int
        // parameter.
        createGroupFriends(
            people,
            query,
            activity,
            chosen,
            submit,
            name,
            this.count,
            actor,
            opened,
        )
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
