/*
 * Casts the argument to String and returns `streamViewers$lambda$90$lambda$85` for the stored map
 * and that string.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda122`(
    @JvmField val map: Map<*, *>
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return ConnectedActivity.`streamViewers$lambda$90$lambda$85`(map, value as String)
    }
}
