/*
 * Holds no state, so every instance behaves alike. Invoke casts its argument to String and returns
 * `streamViewers$lambda$90$lambda$86` for it.
 */
package ir.alrelix.mobile

class `ConnectedActivity$$ExternalSyntheticLambda123` : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return ConnectedActivity.`streamViewers$lambda$90$lambda$86`(value as String)
    }
}
