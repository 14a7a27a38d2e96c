/*
 * Calls update() on the activity for every value the model's media state emits.
 */
package ir.alrelix.mobile

internal suspend fun CreatePostActivity.watchMediaState() {
    model.media.state.collect { update() }
}
