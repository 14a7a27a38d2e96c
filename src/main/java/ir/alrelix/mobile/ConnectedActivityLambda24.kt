/*
 * Function0 that returns the result of ConnectedActivity.streamViewersLambda90 for its activity,
 * string, Ref.ObjectRef, viewers LinearLayout, session record and media grant. The same ObjectRef
 * holder goes into every call, so a value one call stores in it is seen by the next.
 */
package ir.alrelix.mobile

import android.widget.LinearLayout

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.SessionRecord

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class ConnectedActivityLambda24(private val activity: ConnectedActivity, private val value: String, private val ref: Ref.ObjectRef<*>, private val viewers: LinearLayout, private val record: SessionRecord, private val grant: RoomMediaGrant) : Function0<Any> {
	override fun invoke(): Any {
		return ConnectedActivity.streamViewersLambda90(activity, value, ref, viewers, record, grant)
	}
}
