/*
 * Returns the result of onCreate$lambda$15 for the captured PostActivity.
 */
package ir.alrelix.mobile

class OnCreate15Function(
    @JvmField val `$tmp0`: PostActivity
) : Function0<Any?> {
    override fun invoke(): Any? {
        return PostActivity.`onCreate$lambda$15`(`$tmp0`)
    }
}
