/*
 * Boolean callback that passes each checked value, with the captured activity, to a separate
 * AudioSettingsActivity onCreate helper.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda20(@JvmField val activity: AudioSettingsActivity) : Function1<Boolean, Unit> {

    override fun invoke(checked: Boolean) {
        return AudioSettingsActivity.`onCreate$lambda$10`(activity, checked)
    }
}
