/*
 * Boolean callback that passes each checked value, with the captured activity, to yet another
 * AudioSettingsActivity onCreate helper.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda21(@JvmField val activity: AudioSettingsActivity) : Function1<Boolean, Unit> {

    override fun invoke(checked: Boolean) {
        return AudioSettingsActivity.`onCreate$lambda$12`(activity, checked)
    }
}
