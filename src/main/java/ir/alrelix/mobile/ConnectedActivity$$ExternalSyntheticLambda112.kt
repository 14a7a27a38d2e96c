/*
 * On run, passes the stored activity and public user to `updateSocial$lambda$146`.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.PublicUser

class `ConnectedActivity$$ExternalSyntheticLambda112`(
    @JvmField val activity: ConnectedActivity,
    @JvmField val user: PublicUser
) : Runnable {
    override fun run() {
        ConnectedActivity.`updateSocial$lambda$146`(activity, user)
    }
}
