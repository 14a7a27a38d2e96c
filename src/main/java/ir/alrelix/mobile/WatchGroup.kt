/*
 * Suspends for good feeding repository group snapshots into the activity's update method.
 */
package ir.alrelix.mobile

internal suspend fun GroupActivity.watchGroup(): Nothing = repo.state.collect(
    GroupActivitySnapshotCollector(this)
)
