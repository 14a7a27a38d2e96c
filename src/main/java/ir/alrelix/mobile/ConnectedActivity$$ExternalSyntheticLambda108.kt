/*
 * Runs `emailRequired$lambda$35` with the stored activity as its only argument.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda108`(
    @JvmField val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.`emailRequired$lambda$35`(activity)
    }
}
