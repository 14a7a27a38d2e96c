/*
 * No-argument function value that runs onCreateLambda7 on the captured application instance.
 */
package ir.alrelix.mobile

private class OnCreateLambda7(
    private val application: NativeApplication,
) : () -> Unit {
    override fun invoke() {
        application.onCreateLambda7()
    }
}
