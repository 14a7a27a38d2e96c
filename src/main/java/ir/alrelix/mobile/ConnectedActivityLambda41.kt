/*
 * Function0 that holds only a Ref.ObjectRef and no activity, and returns
 * ConnectedActivity.createGroupLambda106's result for that holder.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class ConnectedActivityLambda41(private val ref: Ref.ObjectRef<*>) : Function0<Any> {
	override fun invoke(): Any {
		return ConnectedActivity.createGroupLambda106(ref)
	}
}
