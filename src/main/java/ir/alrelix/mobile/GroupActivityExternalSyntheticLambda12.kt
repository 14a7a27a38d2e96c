/*
 * Each run calls GroupActivity.searchLambda37 with the activity given at construction.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda12(
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.searchLambda37(this.activity)
    }
}
