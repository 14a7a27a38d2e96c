/*
 * Runs PostActivity's onCreate$lambda$11 for the captured activity when scheduled.
 */
package ir.alrelix.mobile

class OnCreate11Runnable(
    @JvmField val `$tmp0`: PostActivity
) : Runnable {
    override fun run() {
        PostActivity.`onCreate$lambda$11`(`$tmp0`)
    }
}
