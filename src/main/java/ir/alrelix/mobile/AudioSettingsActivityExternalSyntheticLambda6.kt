/*
 * Float callback bound to an activity and an identity string. Each value is sent with both of them
 * to an updatePeople helper.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda6(
    @JvmField val activity: AudioSettingsActivity,
    @JvmField val identity: String,
) : Function1<Float, Unit> {

    override fun invoke(value: Float) {
        return AudioSettingsActivity.`updatePeople$lambda$37`(activity, identity, value)
    }
}
