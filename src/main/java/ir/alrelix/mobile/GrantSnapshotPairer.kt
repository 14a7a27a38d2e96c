/*
 * Pairs a nullable media grant with a call snapshot, the shape DirectMediaStarter collects.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant

internal class GrantSnapshotPairer {
    suspend operator fun invoke(grant: RoomMediaGrant?, snapshot: NativeCallSnapshot): Pair<RoomMediaGrant?, NativeCallSnapshot> = grant to snapshot
}
