/*
 * No-argument function that returns the result of devices$lambda$47 called with the captured
 * activity.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda3`(@JvmField val `f$0`: AccountSettingsActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`devices$lambda$47`(`f$0`)
    }
}
