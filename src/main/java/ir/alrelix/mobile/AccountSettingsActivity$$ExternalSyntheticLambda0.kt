/*
 * Wraps a captured Ref.ObjectRef as a Runnable that forwards it to
 * AccountSettingsActivity.tabs$lambda$23$lambda$22.
 */
package ir.alrelix.mobile

import kotlin.jvm.internal.Ref

class `AccountSettingsActivity$$ExternalSyntheticLambda0`(@JvmField val `f$0`: Ref.ObjectRef<*>) : Runnable {
    override fun run() {
        AccountSettingsActivity.`tabs$lambda$23$lambda$22`(`f$0`)
    }
}
