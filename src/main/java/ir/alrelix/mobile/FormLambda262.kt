/*
 * Captures no state and returns ConnectedActivity.formLambda262's result when invoked.
 */
package ir.alrelix.mobile

internal class FormLambda262 : () -> Any? {
    override fun invoke(): Any? = ConnectedActivity.formLambda262()
}
