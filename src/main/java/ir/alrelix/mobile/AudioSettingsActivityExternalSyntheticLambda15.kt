/*
 * Callback that takes a code and a message, adds the captured activity and token, and forwards all
 * four to a microphone helper.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda15(
    @JvmField val activity: AudioSettingsActivity,
    @JvmField val token: Long,
) : Function2<Int, String, Unit> {

    override fun invoke(code: Int, message: String) {
        return AudioSettingsActivity.`microphone$lambda$40`(activity, token, code, message)
    }
}
