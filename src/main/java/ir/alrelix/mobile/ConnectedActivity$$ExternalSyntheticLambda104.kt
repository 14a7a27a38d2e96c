/*
 * Runs `messagesPage$lambda$94` with the stored activity as its only argument.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda104`(
    @JvmField val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.`messagesPage$lambda$94`(activity)
    }
}
