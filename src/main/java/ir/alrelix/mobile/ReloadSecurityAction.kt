/*
 * Makes the same call as LoadSecurityAction: asks the app's security component to load, ignoring
 * the scope.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope

internal class ReloadSecurityAction(private val activity: AccountSettingsActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.app.security.load()
    }
}
