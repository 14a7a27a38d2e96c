/*
 * Runs `messagesPage$lambda$95` with the stored activity as its only argument.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda105`(
    @JvmField val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.`messagesPage$lambda$95`(activity)
    }
}
