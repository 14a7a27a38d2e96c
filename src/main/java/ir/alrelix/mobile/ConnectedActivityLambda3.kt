/*
 * Checked-change listener that forwards its nine stored values, then the toggled button and its
 * new checked state, to ConnectedActivity.createGroupFriendsLambda104. The LinkedHashSet and both
 * Ref.ObjectRef holders are the same objects on every toggle, so any change the called method
 * makes to them carries over from one toggle to the next.
 */
package ir.alrelix.mobile

import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.PublicUser

import java.util.LinkedHashSet

import kotlin.jvm.internal.Ref

class ConnectedActivityLambda3(private val selected: LinkedHashSet<*>, private val checkBox: CheckBox, private val user: PublicUser, private val friends: Ref.ObjectRef<*>, private val activity: ConnectedActivity, private val nameView: EditText, private val title: TextView, private val record: SessionRecord, private val group: Ref.ObjectRef<*>) : CompoundButton.OnCheckedChangeListener {
	override fun onCheckedChanged(`buttonView`: CompoundButton, `isChecked`: Boolean) {
		ConnectedActivity.createGroupFriendsLambda104(selected, checkBox, user, friends, activity, nameView, title, record, group, `buttonView`, `isChecked`)
	}
}
