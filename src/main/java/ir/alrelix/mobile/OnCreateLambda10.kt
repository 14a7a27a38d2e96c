/*
 * No-argument function value that runs onCreateLambda10 on the captured application instance.
 */
package ir.alrelix.mobile

private class OnCreateLambda10(
    private val application: NativeApplication,
) : () -> Unit {
    override fun invoke() {
        application.onCreateLambda10()
    }
}
