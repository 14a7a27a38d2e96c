/*
 * Loads a social profile by id; a null id throws NullPointerException before any loading starts.
 */
package ir.alrelix.mobile

private suspend fun NativeApplication.socialProfileLoadChecked(id: String?) {
    social.loadProfile(id!!)
}
