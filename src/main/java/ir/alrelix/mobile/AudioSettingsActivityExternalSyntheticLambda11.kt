/*
 * Runnable that carries an activity, token, code and message, and passes all four unchanged to a
 * microphone helper when run.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda11(
    @JvmField val activity: AudioSettingsActivity,
    @JvmField val token: Long,
    @JvmField val code: Int,
    @JvmField val message: String,
) : Runnable {

    override fun run() {
        AudioSettingsActivity.`microphone$lambda$40$lambda$39`(activity, token, code, message)
    }
}
