/*
 * Calls `updateSocial$lambda$147` with the stored activity each time it runs.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda113`(
    @JvmField val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.`updateSocial$lambda$147`(activity)
    }
}
