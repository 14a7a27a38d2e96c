/*
 * Uploads a profile avatar or banner as a streamed multipart POST, and suspends until the server's
 * JSON reply arrives. upload checks the token, the field set and the file sizes first. It then
 * wraps each file in a one-shot body that streams 32 KiB chunks and reports progress, and enqueues
 * the call, resuming the coroutine from OkHttp's callback. The caller's owned check runs before
 * sending, on every chunk and on the response, so losing ownership aborts the upload or fails the
 * result.
 */
package ir.alrelix.mobile.network

import ir.alrelix.mobile.model.ProfileFraming
import ir.alrelix.mobile.model.ProfileMediaKind
import ir.alrelix.mobile.model.ProfileMediaPart
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import org.json.JSONObject
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ProfileMediaHttp(private val authority: ApiAuthority, client: OkHttpClient = OkHttpClient()) {
    /**
     * Redirect responses are not followed, connection failures are not retried and idle
     * connections are not kept, so the body is written at most once; the whole call may take up to
     * two minutes.
     */
    private val client = client.newBuilder().followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS).callTimeout(2, TimeUnit.MINUTES).build()

    suspend fun upload(
        kind: ProfileMediaKind,
        parts: List<ProfileMediaPart>,
        framing: ProfileFraming,
        token: String,
        owned: () -> Boolean,
        progress: (Long, Long) -> Unit,
    ): JSONObject {
        // The token must be 1 to 2048 characters from a base64-style alphabet before it is placed
        // in a header.
        require(Regex("[A-Za-z0-9._~+/=-]{1,2048}").matches(token))
        check(owned())
        val fields = parts.map { it.field }
        // Field names must be unique. An avatar upload sends avatar alone or avatar plus
        // avatarPoster, and any other kind sends exactly one banner part.
        require(fields.distinct().size == fields.size && when (kind) {
            ProfileMediaKind.AVATAR -> fields.toSet() == setOf("avatar") ||
                fields.toSet() == setOf("avatar", "avatarPoster")
            else -> fields == listOf("banner")
        })
        // Each image must be a regular file of 1 byte up to 8 MiB.
        val lengths = parts.map { part -> part.file.length().also {
            require(part.file.isFile && it in 1..8_388_608L)
        } }
        // total feeds progress: for files of 3 MiB and 1 MiB it is 4,194,304, and sent climbs
        // toward it across all parts.
        val total = lengths.sum()
        var sent = 0L
        var nextProgress = 0L
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            if (kind == ProfileMediaKind.BANNER) {
                // Banner uploads also send three framing values from framing.json() as text
                // fields, ahead of the image part.
                listOf("bannerPositionX", "bannerPositionY", "bannerZoom").forEach { field ->
                    addFormDataPart(field, framing.json().get(field).toString())
                }
            }
            parts.forEachIndexed { index, part ->
                val length = lengths[index]
                // The length is fixed by the earlier check, so the declared contentLength is
                // exactly what must be streamed.
                val upload = object : RequestBody() {
                    override fun contentType() = part.mime.toMediaType()
                    override fun contentLength() = length
                    override fun isOneShot() = true
                    override fun writeTo(target: BufferedSink) {
                        var written = 0L
                        FileInputStream(part.file).use { input ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                // Ownership is checked again before each read, and throwing here
                                // aborts the request mid-body.
                                if (!owned()) throw IOException("Image owner changed")
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read == 0) continue
                                written += read
                                sent += read
                                // A file that grew after its length was taken fails here, and one
                                // that shrank fails after EOF below.
                                if (written > length) throw IOException("Selected image changed")
                                target.write(buffer, 0, read)
                                // Report progress at most every 100 ms.
                                val now = System.nanoTime()
                                if (now - nextProgress > 100_000_000L) {
                                    progress(sent, total); nextProgress = now
                                }
                            }
                        }
                        if (written != length) throw IOException("Selected image changed")
                        // This final report for each part is sent whatever the 100 ms throttle
                        // says.
                        progress(sent, total)
                    }
                }
                addFormDataPart(part.field, "${part.field}.${part.extension}", upload)
            }
        }.build()
        // Wraps the multipart body as one-shot so OkHttp does not write it a second time, which
        // would reread the files and count sent twice.
        val oneShot = object : RequestBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = body.contentLength()
            override fun isOneShot() = true
            override fun writeTo(target: BufferedSink) = body.writeTo(target)
        }
        val request = Request.Builder().url(requireNotNull(authority.resolve("/api/profile/${kind.field}")))
            .header("x-session-token", token).header("Accept", "application/json")
            .header("Cache-Control", "no-store").post(oneShot).build()
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call. The isActive guards in both
            // callbacks keep the continuation from being resumed after that.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, exception: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(exception)
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val json = response.use { result ->
                            check(owned())
                            val type = result.header("Content-Type")
                                ?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                            // Only the media type is compared, so application/json; charset=utf-8
                            // passes.
                            if (type != "application/json") throw IOException("Invalid image response")
                            val source = result.body?.source() ?: throw IOException("Empty image response")
                            val text = Buffer()
                            // The body is read in 8 KiB chunks and rejected once more than 2 MiB
                            // is buffered; the value of requireSuccess becomes the returned JSON.
                            while (source.read(text, 8 * 1024) != -1L) {
                                if (text.size > 2_097_152L) {
                                    throw IOException("Image response too large")
                                }
                            }
                            ApiResult(result.code, JSONObject(text.readUtf8())).requireSuccess()
                        }
                        // Ownership is checked again after the response is closed, so an owner
                        // change during parsing still fails the call.
                        check(owned())
                        if (continuation.isActive) continuation.resume(json)
                    } catch (exception: Exception) {
                        if (continuation.isActive) continuation.resumeWithException(exception)
                    }
                }
            })
        }
    }
}
