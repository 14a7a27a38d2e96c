/*
 * No-argument function that forwards a captured Dialog, the activity and an inner Function0 to
 * ask$lambda$73, in that order, and returns whatever that call returns.
 */
package ir.alrelix.mobile

import android.app.Dialog

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda13`(@JvmField val `f$0`: Dialog, @JvmField val `f$1`: AccountSettingsActivity, @JvmField val `f$2`: Function0<Any?>) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`ask$lambda$73`(`f$0`, `f$1`, `f$2`)
    }
}
