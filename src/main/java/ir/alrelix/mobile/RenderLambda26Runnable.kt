/*
 * Runs PostActivity's render$lambda$26 with the captured activity and JSON object whenever
 * scheduled.
 */
package ir.alrelix.mobile

import org.json.JSONObject

class RenderLambda26Runnable(
    @JvmField val `$tmp0`: PostActivity,
    @JvmField val `$json`: JSONObject
) : Runnable {
    override fun run() {
        PostActivity.`render$lambda$26`(`$tmp0`, `$json`)
    }
}
