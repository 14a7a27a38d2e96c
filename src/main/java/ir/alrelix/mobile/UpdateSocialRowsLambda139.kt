/*
 * Returns the activity's updateSocialRowsLambda139 result for the bound direct message.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.DirectMessage

internal class UpdateSocialRowsLambda139(
    private val activity: ConnectedActivity,
    private val message: DirectMessage,
) : () -> Any? {
    override fun invoke(): Any? = activity.updateSocialRowsLambda139(message)
}
