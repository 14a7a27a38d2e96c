/*
 * Runnable that calls onCreateLambda9 with the activity it was built with.
 */
package ir.alrelix.mobile

class OnCreateLambda9Runnable(private val activity: RoomMusicUploadActivity) : Runnable {
    override fun run() {
        onCreateLambda9(activity)
    }
}
