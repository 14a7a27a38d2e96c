/*
 * Each run calls GroupActivity.membersLambda42Lambda41 with the activity given at construction.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda7(
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.membersLambda42Lambda41(this.activity)
    }
}
