/*
 * Zero-argument function object that runs onCreateLambda26 on the captured activity when invoked.
 */
package ir.alrelix.mobile

class OnCreateFunction26(private val activity: CreatePostActivity) : Function0<Unit> {
    override fun invoke() = onCreateLambda26(activity)
}
