/*
 * Reacts to each account snapshot by first clearing the previous user's drafts and call state when
 * the owner changes, then handing the current session to the application's account-scoped services
 * in a fixed order. Most services get the session only while signed in with a profile whose
 * emailVerified flag is not false, while security gets any signed-in session. The collector keeps
 * the last owner, token and identity fields between emissions. A token change clears the cached
 * fields and cancels the four refresh jobs, so the identity check that follows reapplies the
 * profile.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountSnapshot
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.ProfileIdentity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AccountStateCollector(
    private var previousOwner: String?,
    private val application: NativeApplication,
    private var identityToken: String?,
    private var ownFields: Map<String, String>?,
    private var ownFraming: Map<String, Double>?,
) : FlowCollector<AccountSnapshot> {
    override suspend fun emit(value: AccountSnapshot) {
        val owner = value.session?.userId
        // Runs when a known previous owner differs from the new one, including a sign-out to null;
        // a first sign-in from null clears nothing.
        if (previousOwner != null && previousOwner != owner) {
            val previous = "$previousOwner:"
            application.drafts.keys.removeAll { it.startsWith(previous) }
            application.draftReplies.keys.removeAll { it.startsWith(previous) }
            application.mutableCall.value = NativeCallSnapshot()
        }
        previousOwner = owner
        // A missing profile still passes, because optBoolean on null yields null, and null !=
        // false is true.
        val releasedSession = value.session.takeIf { value.status == SessionState.Status.SIGNED_IN && value.profile?.optBoolean("emailVerified", true) != false }
        application.backgroundNotifications.bind(value)
        application.updateRealtimeMode()
        application.social.setAccount(releasedSession)
        application.groups.setAccount(releasedSession)
        application.posts.setAccount(releasedSession)
        // The refresh runs only when setAccount reports true, and it is launched on the
        // application scope so emit does not wait for it.
        if (application.accountSync.setAccount(releasedSession) && releasedSession != null) application.scope.launch { application.accountSync.refresh(releasedSession.token) }
        application.presence.setAccount(releasedSession, value.profile)
        application.privacy.setAccount(releasedSession)
        application.manualActivity.setAccount(releasedSession)
        application.directCalls.setAccount(releasedSession)
        application.images.setAccount(releasedSession)
        application.security.setAccount(value.session.takeIf { value.status == SessionState.Status.SIGNED_IN })
        application.profileMedia.setAccount(releasedSession)
        // Compares tokens rather than user ids, so a new token for the same user also triggers the
        // reset.
        if (identityToken != releasedSession?.token) {
            identityToken = releasedSession?.token
            ownFields = null
            ownFraming = null
            application.identityRefresh?.cancel()
            application.identityRefresh = null
            application.friendRefresh?.cancel()
            application.friendRefresh = null
            application.groupRefresh?.cancel()
            application.groupRefresh = null
            application.presenceRefresh?.cancel()
            application.presenceRefresh = null
        }
        // A parsed profile is ignored unless its id equals the session user id.
        val identity = releasedSession?.let { value.profile?.let(ProfileIdentity::parse) }?.takeIf { it.id == releasedSession?.userId }
        if (identity != null) {
            // Rooms and social are updated only when the fields change, and the reset on a token
            // change forces this update.
            if (ownFields != identity.fields || ownFraming != identity.framingFields) {
                ownFields = identity.fields
                ownFraming = identity.framingFields
                application.rooms.applyIdentity(identity)
                application.social.applyIdentity(identity)
            }
            // Runs for every matching snapshot, even when the fields are unchanged.
            value.profile?.let(application.security::applyAuthIdentity)
        }
    }
}
