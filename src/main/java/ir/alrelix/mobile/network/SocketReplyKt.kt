/*
 * Suspends until the Ack passed to send is answered, times out (10 s by default) or fails. If send
 * throws, the reply is rejected at once.
 */
@file:JvmName("SocketReplyKt")

package ir.alrelix.mobile.network

import io.socket.client.Ack
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

suspend fun socketReply(timeoutMillis: Long = 10_000, current: () -> Boolean, send: (Ack) -> Unit): JSONObject = suspendCancellableCoroutine { continuation ->
    val reply = SocketReply(timeoutMillis, continuation, current)
    try {
        send(reply)
    } catch (error: Exception) {
        reply.reject(error)
    }
}
