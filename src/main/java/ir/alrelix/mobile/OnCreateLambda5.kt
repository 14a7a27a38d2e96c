/*
 * No-argument function value calling NativeApplication's onCreateLambda5; it keeps no state of its
 * own.
 */
package ir.alrelix.mobile

private class OnCreateLambda5 : () -> Unit {
    override fun invoke() {
        NativeApplication.onCreateLambda5()
    }
}
