/*
 * A Function0 whose invoke returns the result of GroupActivity.onCreateLambda16 for the activity
 * it holds.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda2(
    val activity: GroupActivity,
) : Function0<Any> {
    override fun invoke(): Any {
        return GroupActivity.onCreateLambda16(this.activity)
    }
}
