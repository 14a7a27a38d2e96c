/*
 * No-argument function value calling NativeApplication's onCreateLambda9; it keeps no state of its
 * own.
 */
package ir.alrelix.mobile

private class OnCreateLambda9 : () -> Unit {
    override fun invoke() {
        NativeApplication.onCreateLambda9()
    }
}
