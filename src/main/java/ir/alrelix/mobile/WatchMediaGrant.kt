/*
 * Suspends for good feeding media grants to the dock; only cancellation ends it.
 */
package ir.alrelix.mobile

internal suspend fun GroupActivity.watchMediaGrant(): Nothing =
    app.mediaGrant.collect(GroupActivityMediaGrantCollector(this))
