/*
 * No-argument function that returns the result of alerts$lambda$58 called with the captured
 * activity.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda29`(@JvmField val `f$0`: AccountSettingsActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`alerts$lambda$58`(`f$0`)
    }
}
