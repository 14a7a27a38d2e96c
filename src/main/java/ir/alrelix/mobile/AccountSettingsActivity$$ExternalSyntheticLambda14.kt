/*
 * Runnable that hands its captured Function0 to ask$lambda$74; the function is not invoked in this
 * class.
 */
package ir.alrelix.mobile

import kotlin.jvm.functions.Function0

class `AccountSettingsActivity$$ExternalSyntheticLambda14`(@JvmField val `f$0`: Function0<Any?>) : Runnable {
    override fun run() {
        AccountSettingsActivity.`ask$lambda$74`(`f$0`)
    }
}
