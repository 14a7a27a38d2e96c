/*
 * No-argument function that passes the activity and a captured inner Function0 to
 * command$lambda$24 and returns its result without invoking the inner function itself.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda4`(@JvmField val `f$0`: AccountSettingsActivity, @JvmField val `f$1`: Function0<Any?>) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`command$lambda$24`(`f$0`, `f$1`)
    }
}
