/*
 * A Function0 whose invoke returns the result of GroupActivity.onCreateLambda9Lambda8 for the
 * activity it holds.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda21(
    val activity: GroupActivity,
) : Function0<Any> {
    override fun invoke(): Any {
        return GroupActivity.onCreateLambda9Lambda8(this.activity)
    }
}
