package ir.alrelix.mobile

import ir.alrelix.mobile.model.AttachmentScope

import kotlin.jvm.functions.Function1

/**
 * invoke returns Unit, so any result of the static call is dropped.
 */
class ConnectedActivityLambda20(private val activity: ConnectedActivity) : Function1<AttachmentScope, kotlin.Unit> {
	override fun invoke(scope: AttachmentScope) {
		ConnectedActivity.onCreateLambda2(activity, scope)
	}
}
