/*
 * Holds the activity and three EditText fields. When invoked with no arguments, it passes all four
 * in their captured order to security$lambda$39$lambda$38 and returns that result unchanged.
 */
package ir.alrelix.mobile

import android.widget.EditText

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda10`(@JvmField val `f$0`: AccountSettingsActivity, @JvmField val `f$1`: EditText, @JvmField val `f$2`: EditText, @JvmField val `f$3`: EditText) : Function0<Any?> {
    override fun invoke(): Any? {
        return AccountSettingsActivity.`security$lambda$39$lambda$38`(`f$0`, `f$1`, `f$2`, `f$3`)
    }
}
