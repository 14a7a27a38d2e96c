package ir.alrelix.mobile

/**
 * Suspends while collecting grants; cancelling the caller ends it.
 */
internal suspend fun GroupActivity.watchMediaGrant() =
    app.mediaGrant.collect(MediaGrantCollector(this))
