/*
 * Returns the activity's updateSocialRowsLambda138Lambda137 result for the direct message bound at
 * construction.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.DirectMessage

internal class UpdateSocialRowsLambda138Lambda137(
    private val activity: ConnectedActivity,
    private val message: DirectMessage,
) : () -> Any? {
    override fun invoke(): Any? = activity.updateSocialRowsLambda138Lambda137(message)
}
