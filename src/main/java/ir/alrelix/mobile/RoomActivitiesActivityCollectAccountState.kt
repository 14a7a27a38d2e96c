/*
 * Closes any open dialog and finishes the activity whenever account state arrives while valid() is
 * false.
 */
package ir.alrelix.mobile

suspend fun RoomActivitiesActivity.collectAccountState() {
    app.account.state.collect {
        if (!valid()) {
            dialog?.dismiss()
            finish()
        }
    }
}
