/*
 * Zero-argument function that runs renderFilesLambda31 on the captured activity and prepared post
 * media when invoked.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.PreparedPostMedia

class RenderFilesFunction31(
    private val activity: CreatePostActivity,
    private val media: PreparedPostMedia
) : Function0<Unit> {
    override fun invoke() = renderFilesLambda31(activity, media)
}
