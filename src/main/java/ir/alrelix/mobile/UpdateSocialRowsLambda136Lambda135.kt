/*
 * Takes a LinearLayout on each call and forwards it, after the bound direct message and
 * attachment, to the activity's updateSocialRowsLambda136Lambda135, returning that method's
 * result.
 */
package ir.alrelix.mobile

import android.widget.LinearLayout
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.MessageAttachment

internal class UpdateSocialRowsLambda136Lambda135(
    private val activity: ConnectedActivity,
    private val message: DirectMessage,
    private val attachment: MessageAttachment,
) : (LinearLayout) -> Any? {
    override fun invoke(first: LinearLayout): Any? = activity.updateSocialRowsLambda136Lambda135(message, attachment, first)
}
