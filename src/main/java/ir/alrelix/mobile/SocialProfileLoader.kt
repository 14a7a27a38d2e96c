/*
 * Loads the social profile for id, which must not be null.
 */
package ir.alrelix.mobile

private class SocialProfileLoader(
    private val application: NativeApplication,
    private val id: String?,
) {
    suspend operator fun invoke() {
        application.social.loadProfile(id!!)
    }
}
