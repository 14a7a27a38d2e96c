/*
 * Captures no state and returns ConnectedActivity.formLambda261's result when invoked.
 */
package ir.alrelix.mobile

internal class FormLambda261 : () -> Any? {
    override fun invoke(): Any? = ConnectedActivity.formLambda261()
}
