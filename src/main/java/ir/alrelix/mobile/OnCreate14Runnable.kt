/*
 * Runs PostActivity's onCreate$lambda$14 for the captured activity and id.
 */
package ir.alrelix.mobile

class OnCreate14Runnable(
    @JvmField val `$tmp0`: PostActivity,
    @JvmField val `$id`: String
) : Runnable {
    override fun run() {
        PostActivity.`onCreate$lambda$14`(`$tmp0`, `$id`)
    }
}
