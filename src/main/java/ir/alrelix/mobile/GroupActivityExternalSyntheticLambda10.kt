/*
 * Each run calls GroupActivity.searchLambda36 with the activity given at construction.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda10(
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.searchLambda36(this.activity)
    }
}
