/*
 * No-argument function that returns the Boolean a microphone helper computes from the captured
 * activity and token.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda14(
    @JvmField val activity: AudioSettingsActivity,
    @JvmField val token: Long,
) : Function0<Boolean> {

    override fun invoke(): Boolean {
        return AudioSettingsActivity.`microphone$lambda$38`(activity, token)
    }
}
