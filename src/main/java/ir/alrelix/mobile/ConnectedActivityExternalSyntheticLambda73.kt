/*
 * Returns the nullable String that threadPageLambda122 produces from the wrapped EditText.
 */
package ir.alrelix.mobile

import android.widget.EditText

class ConnectedActivityExternalSyntheticLambda73(
    val text: EditText
) : Function0<String?> {
    override fun invoke(): String? {
        return ConnectedActivity.threadPageLambda122(this.text)
    }
}
