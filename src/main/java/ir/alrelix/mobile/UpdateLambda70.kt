/*
 * File-private Runnable passing its bound person to the activity's updateLambda70.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Person

private class UpdateLambda70(
    private val activity: ConnectedActivity,
    private val person: Person,
) : Runnable {
    override fun run() = activity.updateLambda70(person)
}
