/*
 * Runnable that passes its captured Function0 to ask$lambda$75 without invoking it in this class.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda15`(@JvmField val `f$0`: Function0<Any?>) : Runnable {
    override fun run() {
        AccountSettingsActivity.`ask$lambda$75`(`f$0`)
    }
}
