/*
 * Returns the result of onCreate$lambda$1 for the captured PostActivity.
 */
package ir.alrelix.mobile

class OnCreate1Function(
    @JvmField val `$tmp0`: PostActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return PostActivity.`onCreate$lambda$1`(`$tmp0`)
    }
}
