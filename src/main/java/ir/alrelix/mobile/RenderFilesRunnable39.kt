/*
 * Runnable that binds the activity and one prepared post media to renderFilesLambda39 for later
 * execution.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.PreparedPostMedia

class RenderFilesRunnable39(
    private val activity: CreatePostActivity,
    private val media: PreparedPostMedia
) : Runnable {
    override fun run() = renderFilesLambda39(activity, media)
}
