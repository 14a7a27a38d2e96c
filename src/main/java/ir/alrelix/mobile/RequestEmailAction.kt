/*
 * Sends the text of the activity's email field as an e-mail request; a null field throws at the !!
 * assertion.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope

internal class RequestEmailAction(private val activity: AccountSettingsActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.app.security.requestEmail(activity.email!!.text.toString())
    }
}
