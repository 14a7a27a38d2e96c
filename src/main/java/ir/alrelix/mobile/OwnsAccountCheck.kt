/*
 * Wraps the activity's ownsAccount check as a function value, re-evaluated on each call.
 */
package ir.alrelix.mobile

internal class OwnsAccountCheck(private val receiver: AccountSettingsActivity) : () -> Boolean {
    override fun invoke(): Boolean = receiver.ownsAccount()
}
