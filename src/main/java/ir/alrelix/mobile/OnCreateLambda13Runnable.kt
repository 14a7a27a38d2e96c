/*
 * Runnable that calls onCreateLambda13 with the activity it was built with.
 */
package ir.alrelix.mobile

class OnCreateLambda13Runnable(private val activity: RoomMusicUploadActivity) : Runnable {
    override fun run() {
        onCreateLambda13(activity)
    }
}
