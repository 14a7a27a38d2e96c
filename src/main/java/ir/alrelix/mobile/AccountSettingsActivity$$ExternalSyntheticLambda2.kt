/*
 * No-argument function that returns the result of devices$lambda$45 called with the captured
 * activity.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda2`(@JvmField val `f$0`: AccountSettingsActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`devices$lambda$45`(`f$0`)
    }
}
