/*
 * Uploads a file as a multipart POST and downloads one into a caller-supplied stream, using a copy
 * of the client that does not follow redirects and has fixed timeouts. Both paths check their
 * inputs, build a request that carries the session token, and pass it to execute. execute enqueues
 * the call, turns its callback into a suspending result, and cancels the call if the coroutine is
 * cancelled. The owned callback is polled before the call, between chunks and after the response
 * is read, and a false result aborts with an IOException. Both directions cap content at 167 MiB
 * and reject a byte count that differs from a known length.
 */
package ir.alrelix.mobile.network

import ir.alrelix.mobile.BuildConfig
import ir.alrelix.mobile.model.MessageAttachment
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import org.json.JSONObject

class AttachmentHttp(private val authority: ApiAuthority, client: OkHttpClient = OkHttpClient()) {
  /**
   * With redirects off, a 3xx response is passed to the read lambda as is instead of being
   * followed.
   */
  private val client = client.newBuilder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .build()

  suspend fun upload(
    route: String,
    token: String,
    name: String,
    mime: String,
    size: Long,
    fields: Map<String, String>,
    owned: () -> Boolean,
    open: () -> InputStream,
    progress: (Long) -> Unit
  ): JSONObject {
    // The id segment is 1 to 128 characters from [A-Za-z0-9_-], so /api/rooms/abc/chat-file passes
    // and /api/rooms/a/b/chat-file fails.
    require(route.matches(Regex("/api/(dm/[A-Za-z0-9_-]{1,128}/file|rooms/[A-Za-z0-9_-]{1,128}/chat-file)")))
    // A size of -1 means the length is unknown.
    require(size in -1L..167L * 1024 * 1024 && size != 0L)
    require(fields.values.all { it.length <= 4096 })
    require(token.matches(Regex("[A-Za-z0-9._~+/=-]{1,2048}")))
    val epoch = fields["conversationEpoch"]
    if (route.startsWith("/api/rooms/")) {
      require(epoch != null && epoch.matches(Regex("[A-Za-z0-9_-]{1,256}")))
    }
    // Each writeTo call opens the source again through open().
    val body = object : RequestBody() {
      override fun contentType(): MediaType? = mime.toMediaTypeOrNull() ?: "application/octet-stream".toMediaTypeOrNull()
      // A size of -1 is passed through as OkHttp's unknown-length value.
      override fun contentLength(): Long = size
      override fun writeTo(sink: BufferedSink) {
        var sent = 0L
        var lastMilestone = 0L
        var completeAtEof = false
        open().use { input ->
          val buffer = ByteArray(32 * 1024)
          while (owned()) {
            val count = input.read(buffer)
            if (count < 0) {
              completeAtEof = true
              break
            }
            sent += count
            if (!owned()) throw IOException("Attachment access changed")
            // With size 1000, a source that yields 1200 bytes fails on the chunk that crosses
            // 1000, before that chunk is written.
            if ((size >= 0 && sent > size) || sent > 167L * 1024 * 1024) {
              throw IOException("Attachment size changed")
            }
            sink.write(buffer, 0, count)
            val now = System.nanoTime()
            // sent == size forces a final report. With size -1, only the time throttle applies.
            if (sent == size || now - lastMilestone > 100_000_000L) {
              progress(sent)
              lastMilestone = now
            }
          }
          if (!completeAtEof) throw IOException("Attachment access changed")
        }
        // Catches a short source, such as size 1000 with EOF at 800, and an empty source even when
        // the size is unknown.
        if (sent == 0L || (size >= 0 && sent != size)) {
          throw IOException("Attachment size changed")
        }
      }
    }
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
    fields.forEach { (name, value) -> multipart.addFormDataPart(name, value) }
    multipart.addFormDataPart("file", MessageAttachment.fileName(name), body)
    val request = Request.Builder()
      .url(requireNotNull(authority.resolve(route)))
      .post(multipart.build())
      .header("x-session-token", token)
      .header("Accept", "application/json")
      .header("User-Agent", "ZandAndroidNative/${BuildConfig.VERSION_NAME}")
      .header("Cache-Control", "no-store")
    if (epoch != null) request.header("x-zand-room-conversation-epoch", epoch)
    // The read lambda runs inside execute's OkHttp callback.
    return execute(request.build(), owned) { response ->
      val contentType = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
      if (contentType != "application/json") throw IOException("Unexpected upload response")
      val source = response.body?.source() ?: throw IOException("Empty upload response")
      val bounded = Buffer()
      // Reads in 8192-byte steps and aborts once more than 2 MiB is buffered, so an oversized body
      // is never parsed.
      while (source.read(bounded, 8192) != -1L) {
        if (bounded.size > 2L * 1024 * 1024) throw IOException("Upload response too large")
      }
      ApiResult(response.code, JSONObject(bounded.readUtf8())).requireSuccess()
    }
  }

  suspend fun download(reference: String, token: String, owned: () -> Boolean, open: () -> OutputStream, progress: (Long) -> Unit) {
    require(token.matches(Regex("[A-Za-z0-9._~+/=-]{1,2048}")))
    val request = Request.Builder()
      .url(ImageReference.resolve(authority, reference))
      .header("x-session-token", token)
      .header("User-Agent", "ZandAndroidNative/${BuildConfig.VERSION_NAME}")
      .header("Cache-Control", "no-store")
      .build()
    execute(request, owned) { response ->
      if (response.code != 200 || response.header("Content-Type").orEmpty().substringBefore(';').trim().lowercase(Locale.ROOT) == "text/html") {
        throw IOException("Attachment unavailable")
      }
      val upstream = response.body ?: throw IOException("Empty attachment")
      if (upstream.contentLength() > 167L * 1024 * 1024) throw IOException("Attachment exceeds the native download limit")
      var written = 0L
      var lastMilestone = 0L
      var completeAtEof = false
      // open() runs only after the status, type and length checks pass, so a rejected response
      // never opens the destination.
      upstream.byteStream().use { from ->
        open().use { to ->
          val buffer = ByteArray(32 * 1024)
          while (owned()) {
            val count = from.read(buffer)
            if (count < 0) {
              completeAtEof = true
              break
            }
            written += count
            if (written > 167L * 1024 * 1024) throw IOException("Attachment exceeds the native download limit")
            if (!owned()) throw IOException("Attachment access changed")
            to.write(buffer, 0, count)
            val now = System.nanoTime()
            if (written == upstream.contentLength() || now - lastMilestone > 100_000_000L) {
              progress(written)
              lastMilestone = now
            }
          }
          if (!completeAtEof) throw IOException("Attachment access changed")
        }
      }
      // With an unknown length, only an empty body fails here.
      if (written == 0L || (upstream.contentLength() >= 0 && upstream.contentLength() != written)) {
        throw IOException("Incomplete attachment")
      }
    }
  }

  /**
   * Resumes the caller with read's result or with the first failure. The isActive checks skip
   * resuming a continuation that has already been cancelled.
   */
  private suspend fun <T> execute(request: Request, owned: () -> Boolean, read: (Response) -> T): T {
    if (!owned()) throw IOException("Attachment access changed")
    return suspendCancellableCoroutine { continuation ->
      val call = client.newCall(request)
      continuation.invokeOnCancellation { call.cancel() }
      call.enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
          if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
          try {
            // use closes the response even when read throws.
            val result = response.use {
              if (!owned()) throw IOException("Attachment access changed")
              read(it)
            }
            // This check runs after the body is closed, so an ownership change during reading
            // discards the result.
            if (!owned()) throw IOException("Attachment access changed")
            if (continuation.isActive) continuation.resume(result)
          } catch (error: Exception) {
            if (continuation.isActive) continuation.resumeWithException(error)
          }
        }
      })
    }
  }
}
