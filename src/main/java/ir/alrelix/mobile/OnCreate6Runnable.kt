/*
 * Runs PostActivity's onCreate$lambda$6 for the captured activity when scheduled.
 */
package ir.alrelix.mobile

class OnCreate6Runnable(
    @JvmField val `$tmp0`: PostActivity
) : Runnable {
    override fun run() {
        PostActivity.`onCreate$lambda$6`(`$tmp0`)
    }
}
