/*
 * Sends one prepared audio file to a room's track list as a multipart form POST and returns the
 * parsed JSON reply ({track, state}). The owned callback is polled before sending, around every
 * read of the file and again before and after the reply is read; once it returns false, writing or
 * delivery fails, so no result reaches a changed owner.
 */
package ir.alrelix.mobile.network

import ir.alrelix.mobile.BuildConfig
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.PreparedPostMedia
import ir.alrelix.mobile.model.RoomMusicUpload

import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer
import okio.BufferedSink

import org.json.JSONObject

class RoomMusicUploadHttp(private val authority: ApiAuthority) {
    /**
     * Redirects are never followed, so the session token is never re-sent to another location,
     * and a failed connection is not retried with a half-sent file. callTimeout caps the whole
     * exchange at five minutes.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES)
        .build()

    suspend fun upload(
        roomId: String,
        token: String,
        media: PreparedPostMedia,
        owned: () -> Boolean,
        progress: (Long) -> Unit,
    ): JSONObject {
        require(PostFields.validId(roomId))
        require(Regex("[A-Za-z0-9._~+/=-]{1,2048}").matches(token))
        // Only the room formats (MP3, M4A, WAV, OGG, FLAC), up to 167 MB.
        RoomMusicUpload.validate(media)
        require(media.size in 1..175_112_192L)
        if (!owned()) throw IOException("Upload owner changed")
        val file = object : RequestBody() {
            override fun contentType(): MediaType = media.mime.toMediaType()

            override fun contentLength(): Long = media.size

            // The file is opened inside writeTo, so OkHttp must not replay this part.
            override fun isOneShot(): Boolean = true

            override fun writeTo(sink: BufferedSink) {
                if (!owned()) throw IOException("Upload owner changed")
                val digest = MessageDigest.getInstance("SHA-256")
                var sent = 0L
                var announced = 0L
                media.file.inputStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        if (!owned()) throw IOException("Upload owner changed")
                        val read = input.read(buffer)
                        if (read < 0) break
                        sent += read
                        // A file that grew past the size recorded at preparation is rejected.
                        if (sent > media.size) throw IOException("Selected audio changed")
                        sink.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        val now = System.nanoTime()
                        // Progress is reported at most once per 100 ms.
                        if (now - announced > 100_000_000L) {
                            progress(sent)
                            announced = now
                        }
                    }
                }
                // A short file, or one whose bytes differ from the hash recorded at preparation,
                // aborts the request.
                if (sent != media.size ||
                    media.sha256 != digest.digest().joinToString("") { "%02x".format(it) }
                ) {
                    throw IOException("Selected audio changed")
                }
                // A final report keeps the total exact even when the throttle skipped the last
                // chunks.
                progress(sent)
            }
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addPart(headersOf("Content-Disposition", RoomMusicUpload.disposition(media)), file)
            .build()
        val request = Request.Builder()
            .url(requireNotNull(authority.resolve("/api/rooms/$roomId/music")))
            .header("x-session-token", token)
            .header("Accept", "application/json")
            .header("User-Agent", "ZandAndroidNative/${BuildConfig.VERSION_NAME}")
            .header("Cache-Control", "no-store")
            .post(body)
            .build()
        // Cancelling the coroutine cancels the HTTP call, and the isActive guards prevent a second
        // resume.
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val result = response.use {
                            if (!owned()) throw IOException("Upload owner changed")
                            // Only application/json is accepted, with parameters stripped and case
                            // ignored.
                            val type = it.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                            if (type != "application/json") throw IOException("Unexpected upload response")
                            val source = it.body?.source() ?: throw IOException("Empty upload response")
                            // The reply is read in 8 KiB steps and rejected once past 2 MiB.
                            val bytes = Buffer()
                            while (source.read(bytes, 8192) != -1L) {
                                if (bytes.size > 2L * 1024 * 1024) throw IOException("Upload response too large")
                            }
                            ApiResult(it.code, JSONObject(bytes.readUtf8())).requireSuccess()
                        }
                        if (!owned()) throw IOException("Upload owner changed")
                        if (continuation.isActive) continuation.resume(result)
                    } catch (error: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
                }
            })
        }
    }
}
