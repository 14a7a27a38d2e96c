package ir.alrelix.mobile

import ir.alrelix.mobile.model.AttachmentScope

/**
 * invoke returns the static call's answer: whether the scope is still the conversation on show.
 */
class ConnectedActivityLambda20(private val activity: ConnectedActivity) : Function1<AttachmentScope, Boolean> {
	override fun invoke(scope: AttachmentScope): Boolean {
		return ConnectedActivity.onCreateLambda2(activity, scope)
	}
}
