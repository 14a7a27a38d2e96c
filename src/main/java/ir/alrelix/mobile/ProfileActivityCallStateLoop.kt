/*
 * Routes every app call-state emission to the activity's dock through the call-state collector.
 */
package ir.alrelix.mobile

internal suspend fun ProfileActivity.collectCallState() {
    app.callState.collect(ProfileActivityCallStateCollector(this))
}
