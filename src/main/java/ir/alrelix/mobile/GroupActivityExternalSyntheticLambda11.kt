/*
 * Each run calls GroupActivity.messageActionsLambda46 with the activity given at construction.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda11(
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.messageActionsLambda46(this.activity)
    }
}
