/*
 * Holds a ReactionRow, a reaction list and an index, and each run passes them in that order to
 * GroupActivity.updateReactionsLambda30.
 */
package ir.alrelix.mobile

class GroupActivityExternalSyntheticLambda5(
    val row: GroupActivity.ReactionRow,
    val reactions: List<*>,
    val index: Int,
) : Runnable {
    override fun run() {
        GroupActivity.updateReactionsLambda30(this.row, this.reactions, this.index)
    }
}
