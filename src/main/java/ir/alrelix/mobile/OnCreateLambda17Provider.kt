/*
 * Zero-argument function object that returns onCreateLambda17's result for the captured activity.
 */
package ir.alrelix.mobile

class OnCreateLambda17Provider(private val activity: RoomMusicUploadActivity) : () -> Any? {
    override fun invoke(): Any? {
        return onCreateLambda17(activity)
    }
}
