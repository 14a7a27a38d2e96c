/*
 * Each run calls GroupActivity.onCreateLambda11 with the activity given at construction.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda22(
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.onCreateLambda11(this.activity)
    }
}
