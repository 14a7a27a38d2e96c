/*
 * Calls update() on the activity for every value the model's publisher state emits.
 */
package ir.alrelix.mobile

internal suspend fun CreatePostActivity.watchPublisherState() {
    model.publisher.state.collect { update() }
}
