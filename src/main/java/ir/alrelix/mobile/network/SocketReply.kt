/*
 * A one-shot Socket.IO acknowledgement that resumes a coroutine once, with the server's reply, an
 * error after a connection change, a timeout, or an explicit rejection. The finished flag settles
 * races between these paths so that only the first outcome takes effect.
 */
package ir.alrelix.mobile.network

import io.socket.client.AckWithTimeout
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

class SocketReply(
    timeoutMillis: Long,
    private val continuation: CancellableContinuation<JSONObject>,
    private val current: () -> Boolean,
) : AckWithTimeout(timeoutMillis) {
    private val finished = AtomicBoolean()
    override fun onSuccess(vararg args: Any?) {
        if (!finished.compareAndSet(false, true) || !continuation.isActive) return
        if (!current()) return continuation.resumeWithException(IOException("Realtime connection changed"))
        // A missing or non-object reply becomes {"ok":false,"error":"Invalid acknowledgement"}
        // rather than an exception.
        continuation.resume(args.firstOrNull() as? JSONObject ?: JSONObject().put("ok", false).put("error", "Invalid acknowledgement"))
    }
    override fun onTimeout() = reject(IOException("Realtime acknowledgement timed out"))
    fun reject(error: Exception) {
        // The timer is cancelled so a late timeout cannot fire after an explicit rejection.
        cancelTimer()
        if (finished.compareAndSet(false, true) && continuation.isActive) continuation.resumeWithException(error)
    }
}
