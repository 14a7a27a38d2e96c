/*
 * Hands the given id unchanged to the social component's profile loading.
 */
package ir.alrelix.mobile

internal suspend fun NativeApplication.socialProfileLoad(id: String) {
    social.loadProfile(id)
}
