/*
 * Runnable that calls onCreateLambda14 with the activity it was built with.
 */
package ir.alrelix.mobile

class OnCreateLambda14Runnable(private val activity: RoomMusicUploadActivity) : Runnable {
    override fun run() {
        onCreateLambda14(activity)
    }
}
