/*
 * Each run calls GroupActivity.onCreateLambda15 with the activity given at construction.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda1(
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.onCreateLambda15(this.activity)
    }
}
