/*
 * Bundles account, room and optional grant snapshots into one Triple, in the order collectors
 * destructure them.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.RoomSnapshot

internal fun combineRoomState(
    account: AccountSnapshot,
    social: RoomSnapshot,
    activities: RoomMediaGrant?,
) = Triple(account, social, activities)
