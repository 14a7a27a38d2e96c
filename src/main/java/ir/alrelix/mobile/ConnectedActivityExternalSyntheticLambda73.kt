package ir.alrelix.mobile

import android.widget.EditText

/**
 * This has the same shape as Lambda49 and Lambda7, but delegates to threadPageLambda122.
 */
class ConnectedActivityExternalSyntheticLambda73(
    val text: EditText
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.threadPageLambda122(this.text)
    }
}
