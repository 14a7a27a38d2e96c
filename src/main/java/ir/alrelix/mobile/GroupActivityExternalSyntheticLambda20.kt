/*
 * Each run calls GroupActivity.onCreateLambda6 with the activity given at construction.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda20(
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.onCreateLambda6(this.activity)
    }
}
