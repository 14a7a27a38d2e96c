/*
 * Sends a chosen audience to the privacy store for the captured owner in one suspend step.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Audience

internal class SettingsActivityPrivacy311(
    private val activity: SettingsActivity,

    private val audience: Audience,

    private val owned: String
) {
    suspend fun run() {
        activity.app.privacy.audience(audience, owned)
    }
}
