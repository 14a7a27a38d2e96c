/*
 * Deletes a reply through the repository; replyId must be non-null.
 */
package ir.alrelix.mobile

internal suspend fun PostActivity.removeReply(replyId: String?, actor: String) = repository.deleteReply(replyId!!, actor)
