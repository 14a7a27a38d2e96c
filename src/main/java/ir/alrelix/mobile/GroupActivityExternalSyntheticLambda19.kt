/*
 * Each run calls GroupActivity.onCreateLambda5 with the activity given at construction.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda19(
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.onCreateLambda5(this.activity)
    }
}
