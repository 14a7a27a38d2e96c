/*
 * Submits the text of the activity's code field for e-mail verification; a null code field throws
 * at the !! assertion.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope

internal class VerifyEmailAction(private val activity: AccountSettingsActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.app.security.verifyEmail(activity.code!!.text.toString())
    }
}
