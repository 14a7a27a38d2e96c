package ir.alrelix.mobile

/**
 * Suspends as long as repo.state keeps emitting; cancel the caller to stop.
 */
internal suspend fun GroupActivity.watchGroup() = repo.state.collect(
    GroupSnapshotCollector(this)
)
