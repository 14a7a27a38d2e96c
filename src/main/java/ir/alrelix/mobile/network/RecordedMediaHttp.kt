/*
 * Builds an OkHttp client tied to one resolved audio or video URL. Its interceptor allows only GET
 * requests to that exact URL and adds the session headers. It turns 401, 403, 404 and 410 into
 * RecordedAccessRevoked, and accepts only 200 or 206 with a matching media type. checkAccess
 * probes the URL with a one-byte range request, and close disables every later request.
 */
package ir.alrelix.mobile.network

import ir.alrelix.mobile.BuildConfig
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

class RecordedMediaHttp(
    authority: ApiAuthority,
    reference: String,
    token: String,
    type: String,
    private val owned: () -> Boolean,
) : AutoCloseable {
    val url = ImageReference.resolve(authority, reference)
    private val active = AtomicBoolean(true)

    init {
        require(type in setOf("audio", "video"))
        require(Regex("[A-Za-z0-9._~+/=-]{1,2048}").matches(token))
    }

    val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            checkOwner()
            val request = chain.request()
            // The URL must match the resolved string exactly, so no other path or query can be
            // fetched with this token.
            if (request.method != "GET" || request.url.toString() != url) {
                throw IOException("Media target rejected")
            }
            val response = chain.proceed(request.newBuilder()
                .header("x-session-token", token)
                .header("Accept", if (type == "audio") "audio/*,application/ogg" else "video/*")
                .header("Cache-Control", "no-store")
                .header("User-Agent", "ZandAndroidNative/${BuildConfig.VERSION_NAME}")
                .build())
            try {
                checkOwner()
                if (response.code in setOf(401, 403, 404, 410)) throw RecordedAccessRevoked()
                if (response.code !in setOf(200, 206)) throw IOException("Media is unavailable")
                val mime = response.header("Content-Type")?.substringBefore(';')
                    ?.trim()?.lowercase(Locale.ROOT).orEmpty()
                // Audio also accepts application/ogg, so an Ogg file served with that type is not
                // rejected.
                if (!mime.startsWith("$type/") && !(type == "audio" && mime == "application/ogg")) {
                    throw IOException("Unsupported media response")
                }
                response
            } catch (exception: Exception) {
                // A rejected response is closed before rethrowing so its connection is not leaked.
                response.close(); throw exception
            }
        }).build()

    private fun checkOwner() {
        if (!active.get() || !owned()) throw IOException("Media access changed")
    }

    fun checkAccess() {
        client.newCall(Request.Builder().url(url).header("Range", "bytes=0-0").build())
            .execute().use { checkOwner() }
    }

    /**
     * Clearing active makes checkOwner fail in any request still in the interceptor, while running
     * calls are cancelled and pooled connections are dropped.
     */
    override fun close() {
        active.set(false); client.dispatcher.cancelAll(); client.connectionPool.evictAll()
    }
    override fun toString() = "RecordedMediaHttp(redacted)"
}
