/*
 * Coroutine body that saves the profile from three EditTexts, reading their text when the action
 * runs, not when it is built.
 */
package ir.alrelix.mobile

import android.widget.EditText
import kotlinx.coroutines.CoroutineScope

internal class ProfileSaveAction(
    private val activity: AccountSettingsActivity,
    private val username: EditText,
    private val name: EditText,
    private val bio: EditText,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.app.security.updateIdentity(
            username.text.toString().trim(),
            name.text.toString(),
            bio.text.toString(),
        )
    }
}
