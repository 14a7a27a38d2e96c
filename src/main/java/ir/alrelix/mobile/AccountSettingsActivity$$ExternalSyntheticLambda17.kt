/*
 * One-argument function that casts its input to a non-null Boolean, so a null input fails the
 * cast. It passes the Boolean after the activity and two Strings to alerts$lambda$51.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function1

class `AccountSettingsActivity$$ExternalSyntheticLambda17`(@JvmField val `f$0`: AccountSettingsActivity, @JvmField val `f$1`: String, @JvmField val `f$2`: String) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return AccountSettingsActivity.`alerts$lambda$51`(`f$0`, `f$1`, `f$2`, p1 as Boolean)
    }
}
