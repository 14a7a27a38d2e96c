/*
 * Returns the result of `inviteFriends$lambda$224` for the stored activity on each invoke.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda128`(
    @JvmField val activity: ConnectedActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return ConnectedActivity.`inviteFriends$lambda$224`(activity)
    }
}
