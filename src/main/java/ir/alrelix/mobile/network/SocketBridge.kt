/*
 * Keeps one Socket.IO connection to the authority's origin, signed in with a session token and
 * device id, and sends its polling and WebSocket traffic through an OkHttp client that refuses any
 * request whose scheme, host or port differs from that origin. Callers register listeners with on,
 * signal, connected and disconnected, then call connect. ack suspends in socketReply until the
 * server acknowledges on the same connection. close removes listeners, disconnects, and shuts down
 * the OkHttp executor and connection pool.
 */
package ir.alrelix.mobile.network

import io.socket.client.IO
import io.socket.client.Socket
import java.io.IOException
import java.net.URI
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONObject

class SocketBridge(
    authority: ApiAuthority,
    token: String,
    deviceId: String,
    notificationsOnly: Boolean = false,
) : AutoCloseable {
    private val uri = URI(authority.origin)
    /**
     * Redirects are off so that no follow-up request can leave the client without going through
     * the origin check below.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        // Only let requests through that go to the configured origin.
        .addInterceptor { chain ->
            val request = chain.request()
            val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
            if (request.url.host != uri.host || request.url.port != port || request.url.scheme != uri.scheme) throw IOException("Untrusted realtime target")
            chain.proceed(request)
        }
        .build()
    /**
     * With forceNew the bridge gets its own manager rather than a shared one. Reconnection retries
     * without any practical limit, waiting from 1 s up to 10 s between tries.
     */
    val socket: Socket = IO.socket(uri, IO.Options().apply {
        forceNew = true
        reconnection = true
        reconnectionAttempts = Int.MAX_VALUE
        reconnectionDelay = 1_000
        reconnectionDelayMax = 10_000
        timeout = 12_000
        auth = mapOf(
            "sessionToken" to token,
            "deviceId" to deviceId,
            "clientPlatform" to "android",
            "purpose" to if (notificationsOnly) "notifications" else "app",
        )
        // Both transports use the checked client.
        callFactory = client
        webSocketFactory = client
    })
    /**
     * Events whose first argument is missing or is not a JSONObject are dropped.
     */
    fun on(event: String, callback: (JSONObject) -> Unit) { socket.on(event) { args -> args.firstOrNull()?.let { it as? JSONObject }?.let(callback) } }
    fun signal(event: String, callback: () -> Unit) { socket.on(event) { callback() } }
    fun connected(callback: () -> Unit) { socket.on(Socket.EVENT_CONNECT) { callback() } }
    fun disconnected(callback: () -> Unit) { socket.on(Socket.EVENT_DISCONNECT) { callback() } }
    fun connect() { socket.connect() }
    suspend fun ack(event: String, payload: JSONObject? = null): JSONObject {
        if (!socket.connected()) throw IOException("Realtime connection unavailable")
        // The id changes when the socket reconnects, so a reply that arrives after a reconnect
        // fails rather than being taken as valid.
        val expectedId = socket.id()
        // The reply only counts if it arrives on the same connection it was sent on.
        return socketReply(current = { socket.connected() && socket.id() == expectedId }) { callback -> if (payload == null) socket.emit(event, callback) else socket.emit(event, payload, callback) }
    }
    fun emit(event: String, payload: JSONObject = JSONObject()) { socket.emit(event, payload) }
    /**
     * off runs first, so the disconnect caused here calls no registered callbacks.
     */
    override fun close() { socket.off(); socket.disconnect(); client.dispatcher.executorService.shutdown(); client.connectionPool.evictAll() }
}
