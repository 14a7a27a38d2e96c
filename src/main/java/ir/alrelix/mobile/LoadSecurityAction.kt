/*
 * Coroutine body that asks the app's security component to load; the given scope is unused.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope

internal class LoadSecurityAction(private val activity: AccountSettingsActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.app.security.load()
    }
}
