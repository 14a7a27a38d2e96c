/*
 * Revokes one signed-in device by its id; the device is fixed at construction, so each action
 * targets exactly one device.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.SignedInDevice
import kotlinx.coroutines.CoroutineScope

internal class RevokeDeviceAction(
    private val activity: AccountSettingsActivity,
    private val device: SignedInDevice,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.app.security.revokeDevice(device.id)
    }
}
