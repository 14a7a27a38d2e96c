/*
 * Exposes the application's group scheduling as a no-argument function value.
 */
package ir.alrelix.mobile

internal class GroupScheduleAction(
    private val application: NativeApplication,
) : () -> Unit {
    override fun invoke() {
        application.scheduleGroups()
    }
}
