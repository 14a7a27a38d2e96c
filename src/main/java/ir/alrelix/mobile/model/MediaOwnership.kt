/*
 * Returns a grant only if the owner is present and eligible and exactly one of the room grant
 * (kind "room") and the direct grant (kind "dm") matches the owner's user and token.
 */
package ir.alrelix.mobile.model

import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.SessionRecord

object MediaOwnership {
    fun select(owner: SessionRecord?, eligible: Boolean, room: RoomMediaGrant?, direct: RoomMediaGrant?): RoomMediaGrant? =
        if (owner == null || !eligible) null else listOfNotNull(room?.takeIf { it.kind == "room" }, direct?.takeIf { it.kind == "dm" }).filter { it.userId == owner.userId && it.sessionToken == owner.token }.singleOrNull()
}
