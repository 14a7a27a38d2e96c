/*
 * Float callback that passes each value, with the captured activity, to an AudioSettingsActivity
 * onCreate helper.
 */
package ir.alrelix.mobile

class AudioSettingsActivityExternalSyntheticLambda23(@JvmField val activity: AudioSettingsActivity) : Function1<Float, Unit> {

    override fun invoke(value: Float) {
        return AudioSettingsActivity.`onCreate$lambda$16`(activity, value)
    }
}
