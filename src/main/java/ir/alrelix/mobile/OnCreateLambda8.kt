/*
 * No-argument function value that runs onCreateLambda8 on the captured application instance.
 */
package ir.alrelix.mobile

private class OnCreateLambda8(
    private val application: NativeApplication,
) : () -> Unit {
    override fun invoke() {
        application.onCreateLambda8()
    }
}
