/*
 * Whenever it runs, calls `navigation$lambda$12` with the stored activity, string array and index.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda12`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val values: Array<String>,
    @JvmField val index: Int
) : Runnable {
    override fun run() {
        ConnectedActivity.`navigation$lambda$12`(activity, values, index)
    }
}
