/*
 * Runnable that calls onCreateLambda16 with the activity it was built with.
 */
package ir.alrelix.mobile

class OnCreateLambda16Runnable(private val activity: RoomMusicUploadActivity) : Runnable {
    override fun run() {
        onCreateLambda16(activity)
    }
}
