/*
 * One-argument function that casts its input to a nullable Boolean, letting null through, and
 * forwards it with the activity and String to alerts$lambda$55.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function1

class `AccountSettingsActivity$$ExternalSyntheticLambda26`(@JvmField val `f$0`: AccountSettingsActivity, @JvmField val `f$1`: String) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return AccountSettingsActivity.`alerts$lambda$55`(`f$0`, `f$1`, p1 as Boolean?)
    }
}
