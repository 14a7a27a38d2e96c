/*
 * Accepts a Unit key and a nullable media grant, returning Unit.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant

internal class RoomMediaGrantHandler {
    suspend operator fun invoke(key: Unit, value: RoomMediaGrant?) = Unit
}
