/*
 * Follows account changes: once ownership is lost it clears the session and closes the screen,
 * otherwise it applies the session.
 */
package ir.alrelix.mobile

internal suspend fun PostActivity.observeAccount() {
    var loaded = false
    app.account.state.collect { account ->
        if (!owned()) {
            repository.setAccount(null)
            finish()
        } else {
            repository.setAccount(account.session)
            // Only the first owned emission triggers reload; later ones just update the session.
            if (!loaded) {
                loaded = true
                reload()
            }
        }
    }
}
