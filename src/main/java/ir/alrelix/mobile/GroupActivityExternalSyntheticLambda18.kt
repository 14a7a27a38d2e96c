/*
 * Each run calls GroupActivity.onCreateLambda3 with the activity given at construction.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda18(
    val activity: GroupActivity,
) : Runnable {
    override fun run() {
        GroupActivity.onCreateLambda3(this.activity)
    }
}
