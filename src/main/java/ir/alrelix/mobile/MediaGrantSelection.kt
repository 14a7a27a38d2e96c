/*
 * Picks the media grant that applies by passing the session, an eligibility flag and both grants
 * to MediaOwnership.select.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.RoomMediaGrant
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.MediaOwnership

/**
 * Eligible only when signed in and emailVerified is not false; a missing profile or key counts as
 * verified.
 */
internal suspend fun selectMediaGrant(
    socialGrant: RoomMediaGrant?,
    activitiesGrant: RoomMediaGrant?,
    snapshot: AccountSnapshot,
) = MediaOwnership.select(
    owner = snapshot.session,
    eligible = snapshot.status == SessionState.Status.SIGNED_IN &&
        (snapshot.profile?.optBoolean("emailVerified", true) ?: true),
    direct = socialGrant,
    room = activitiesGrant,
)
