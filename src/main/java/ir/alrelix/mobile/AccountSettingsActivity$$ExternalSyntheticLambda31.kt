/*
 * No-argument function that returns the result of alerts$lambda$60 called with the captured
 * activity.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda31`(@JvmField val `f$0`: AccountSettingsActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`alerts$lambda$60`(`f$0`)
    }
}
