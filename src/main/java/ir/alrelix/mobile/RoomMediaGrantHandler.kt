package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant

private class RoomMediaGrantHandler {
    /**
     * Maps every grant, null included, to Unit, keeping only the change signal.
     */
    suspend operator fun invoke(key: Unit, value: RoomMediaGrant?) = Unit
}
