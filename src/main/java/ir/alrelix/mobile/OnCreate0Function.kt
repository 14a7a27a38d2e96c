/*
 * Returns the result of onCreate$lambda$0 for the captured PostActivity.
 */
package ir.alrelix.mobile

class OnCreate0Function(
    @JvmField val `$tmp0`: PostActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return PostActivity.`onCreate$lambda$0`(`$tmp0`)
    }
}
