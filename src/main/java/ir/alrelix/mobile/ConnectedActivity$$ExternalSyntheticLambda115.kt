/*
 * Calls `updateSocial$lambda$150` with the stored activity each time it runs.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda115`(
    @JvmField val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.`updateSocial$lambda$150`(activity)
    }
}
