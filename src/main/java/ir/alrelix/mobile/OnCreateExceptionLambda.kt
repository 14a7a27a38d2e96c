/*
 * Forwards any Exception to NativeApplication's companion-level handler without wrapping or
 * filtering it.
 */
package ir.alrelix.mobile

internal class OnCreateExceptionLambda : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        NativeApplication.onCreateLambda3(error)
    }
}
