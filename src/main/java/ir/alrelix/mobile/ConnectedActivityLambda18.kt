/*
 * Runnable that keeps an activity, person, session record and media grant, and passes all four in
 * that order to ConnectedActivity.participantStreamActionsLambda79 when run.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.Person

class ConnectedActivityLambda18(private val activity: ConnectedActivity, private val person: Person, private val record: SessionRecord, private val grant: RoomMediaGrant) : Runnable {
	override fun run() {
		ConnectedActivity.participantStreamActionsLambda79(activity, person, record, grant)
	}
}
