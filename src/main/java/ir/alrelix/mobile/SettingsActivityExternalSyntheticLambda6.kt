/*
 * Defers a call to activityLambda66Lambda65 with three captured values; despite their names,
 * revision holds the whole HistoryPreferences and visibility holds the Audience.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.Audience
import ir.alrelix.mobile.model.HistoryPreferences

class SettingsActivityExternalSyntheticLambda6(
    private val activity: SettingsActivity,

    private val revision: HistoryPreferences,

    private val visibility: Audience,

    private val destination: String
) : Function0<Any?> {
    override fun invoke(): Any? {
        return activity.activityLambda66Lambda65(revision, visibility, destination)
    }
}
