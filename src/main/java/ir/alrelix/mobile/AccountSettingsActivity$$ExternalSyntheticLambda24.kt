/*
 * No-argument function that passes the activity, a nullable Long and a String to alerts$lambda$53;
 * a null Long is forwarded as is.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda24`(@JvmField val `f$0`: AccountSettingsActivity, @JvmField val `f$1`: Long?, @JvmField val `f$2`: String) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`alerts$lambda$53`(`f$0`, `f$1`, `f$2`)
    }
}
