/*
 * Suspends for as long as reactions.refresh() runs and adds nothing around that call.
 */
package ir.alrelix.mobile

internal suspend fun GroupActivity.refreshReactions() {
    reactions.refresh()
}
