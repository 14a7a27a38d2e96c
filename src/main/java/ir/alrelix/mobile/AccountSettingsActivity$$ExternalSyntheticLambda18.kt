/*
 * No-argument function that returns the result of alerts$lambda$64 called with the captured
 * activity.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda18`(@JvmField val `f$0`: AccountSettingsActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`alerts$lambda$64`(`f$0`)
    }
}
