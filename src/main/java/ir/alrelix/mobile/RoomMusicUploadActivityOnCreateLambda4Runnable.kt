/*
 * Runnable that invokes onCreateLambda4 with its captured activity when run.
 */
package ir.alrelix.mobile

class RoomMusicUploadActivityOnCreateLambda4Runnable(private val activity: RoomMusicUploadActivity) : Runnable {
    override fun run() {
        onCreateLambda4(activity)
    }
}
