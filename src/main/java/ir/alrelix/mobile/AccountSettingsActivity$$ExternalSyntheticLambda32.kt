/*
 * One-argument function that casts its input to a nullable Boolean, so null passes through, and
 * forwards it with the activity to alerts$lambda$62.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function1

class `AccountSettingsActivity$$ExternalSyntheticLambda32`(@JvmField val `f$0`: AccountSettingsActivity) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return AccountSettingsActivity.`alerts$lambda$62`(`f$0`, p1 as Boolean?)
    }
}
