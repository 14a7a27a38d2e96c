/*
 * Runs PostActivity's onCreate$lambda$5 for the captured activity when scheduled.
 */
package ir.alrelix.mobile

class OnCreate5Runnable(
    @JvmField val `$tmp0`: PostActivity
) : Runnable {
    override fun run() {
        PostActivity.`onCreate$lambda$5`(`$tmp0`)
    }
}
