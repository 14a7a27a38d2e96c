/*
 * Closes any open dialog and finishes the activity whenever collecting the account state finds
 * valid() false.
 */
package ir.alrelix.mobile

internal suspend fun CreatePostActivity.watchAccountState() {
    app.account.state.collect {
        if (!valid()) {
            dialog?.dismiss()
            finish()
        }
    }
}
