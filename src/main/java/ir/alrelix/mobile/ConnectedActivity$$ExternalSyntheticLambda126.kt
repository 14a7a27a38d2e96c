/*
 * Calls `openRoom$lambda$249` with the stored activity when run.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda126`(
    @JvmField val activity: ConnectedActivity
) : Runnable {
    override fun run() {
        ConnectedActivity.`openRoom$lambda$249`(activity)
    }
}
