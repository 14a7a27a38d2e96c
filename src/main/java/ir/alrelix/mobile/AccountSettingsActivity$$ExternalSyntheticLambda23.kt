/*
 * No-argument function that passes the captured activity and String to alerts$lambda$70 and
 * returns its result unchanged.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda23`(@JvmField val `f$0`: AccountSettingsActivity, @JvmField val `f$1`: String) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`alerts$lambda$70`(`f$0`, `f$1`)
    }
}
