/*
 * Runs `emailRequired$lambda$34` with the stored activity as its only argument.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda106`(
    @JvmField val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.`emailRequired$lambda$34`(activity)
    }
}
