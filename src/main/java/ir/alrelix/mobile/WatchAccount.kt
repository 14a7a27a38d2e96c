/*
 * Suspends for good collecting account state; only cancellation ends it, hence Nothing.
 */
package ir.alrelix.mobile

internal suspend fun GroupActivity.watchAccount(): Nothing = app.account.state.collect(
    GroupActivityAccountCollector(this)
)
