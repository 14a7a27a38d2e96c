/*
 * Casts its single argument to Boolean and returns `updateSocial$lambda$149` for the activity and
 * that flag. Null or non-Boolean input throws.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda114`(
    @JvmField val activity: ConnectedActivity
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return ConnectedActivity.`updateSocial$lambda$149`(activity, value as Boolean)
    }
}
