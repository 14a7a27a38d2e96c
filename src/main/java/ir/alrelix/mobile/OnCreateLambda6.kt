/*
 * No-argument function value calling NativeApplication's onCreateLambda6; it keeps no state of its
 * own.
 */
package ir.alrelix.mobile

private class OnCreateLambda6 : () -> Unit {
    override fun invoke() {
        NativeApplication.onCreateLambda6()
    }
}
