/*
 * Runs `messagesPage$lambda$92` with the stored activity as its only argument.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda103`(
    @JvmField val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.`messagesPage$lambda$92`(activity)
    }
}
