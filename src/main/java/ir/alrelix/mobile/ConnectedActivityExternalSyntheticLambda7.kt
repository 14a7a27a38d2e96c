/*
 * Returns a nullable String computed by roomLambda52 from the held EditText.
 */
package ir.alrelix.mobile

import android.widget.EditText

class ConnectedActivityExternalSyntheticLambda7(
    val text: EditText
) : Function0<String?> {
    override fun invoke(): String? {
        return ConnectedActivity.roomLambda52(this.text)
    }
}
