/*
 * Runnable that passes its bound person to the activity's updateLambda69 when run.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Person

internal class UpdateLambda69(
    private val activity: ConnectedActivity,
    private val person: Person,
) : Runnable {
    override fun run() = activity.updateLambda69(person)
}
