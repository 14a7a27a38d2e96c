/*
 * Sends a post draft as a multipart form POST and returns the parsed JSON reply. publish first
 * checks the draft and token. It then builds one streamed part per attached file and wraps the
 * whole multipart body so that ownership is checked again before sending. Finally it turns
 * OkHttp's asynchronous callback into a suspending result. The owned callback is polled before,
 * during and after the upload, and once it returns false, writing or delivery fails. All file
 * parts of one call share the running byte total and the progress timestamp.
 */
package ir.alrelix.mobile.network

import ir.alrelix.mobile.model.MessageAttachment
import ir.alrelix.mobile.model.PostDraft

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.Buffer
import okio.BufferedSink

import org.json.JSONObject

class PostUploadHttp(private val authority: ApiAuthority) {
  /**
   * The client never follows redirects, never retries failed connections and keeps no idle
   * connections. callTimeout caps the whole exchange at five minutes.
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
  suspend fun publish(
    draft: PostDraft,
    token: String,
    owned: () -> Boolean,
    progress: (Long) -> Unit,
  ): JSONObject {
    draft.validate()
    // The token must be 1 to 2048 characters from letters, digits and ._~+/=-. Anything else
    // throws IllegalArgumentException before any network work.
    require(Regex("[A-Za-z0-9._~+/=-]{1,2048}").matches(token))
    check(owned())
    // total counts bytes across all files, and announced holds the System.nanoTime of the last
    // progress report. Every file part captures and updates both.
    var total = 0L
    var announced = 0L
    val multipart = MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart("text", draft.text.trim())
      .addFormDataPart("visibility", draft.visibility)
      .addFormDataPart("spoiler", draft.spoiler.toString())
      .addFormDataPart("clientKey", draft.clientKey)
      .addFormDataPart("altText", draft.alt)
    draft.topic?.let { multipart.addFormDataPart("topic", it) }
    draft.files.forEach { selected ->
      multipart.addFormDataPart(
        "file",
        MessageAttachment.fileName(selected.name),
        object : RequestBody() {
          override fun contentType(): MediaType? =
            selected.mime.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType()

          override fun contentLength(): Long = selected.size

          // One-shot because the source stream is opened inside writeTo, so OkHttp must not replay
          // this part.
          override fun isOneShot(): Boolean = true

          override fun writeTo(sink: BufferedSink) {
            if (!owned()) throw java.io.IOException("Publishing owner changed")
            val digest = MessageDigest.getInstance("SHA-256")
            val sourceBytes = selected.open().use { input ->
              val buffer = ByteArray(32 * 1024)
              var bytes = 0L
              while (true) {
                if (!owned()) throw java.io.IOException("Publishing owner changed")
                val read = input.read(buffer)
                if (read < 0) break
                bytes += read
                total += read
                // Per-file and combined upload cap, plus the size recorded at selection
                if (bytes > 175_112_192L || total > 175_112_192L || selected.size >= 0 && bytes > selected.size) {
                  throw java.io.IOException("Upload limit exceeded")
                }
                if (!owned()) throw java.io.IOException("Publishing owner changed")
                sink.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                val now = System.nanoTime()
                // Progress is reported at most once per 100,000,000 ns, that is 100 ms.
                if (now - announced > 100_000_000L) {
                  progress(total)
                  announced = now
                }
              }
              bytes
            }
            // After reading, an empty file, or one whose length differs from a non-negative
            // recorded size, is rejected.
            if (sourceBytes == 0L || selected.size >= 0 && sourceBytes != selected.size) {
              throw java.io.IOException("Selected file changed")
            }
            // When a hash was recorded, it must equal the lowercase hex SHA-256 of the bytes
            // actually streamed. A mismatch aborts the request after the bytes were written.
            if (selected.sha256 != null &&
              selected.sha256 != digest.digest().joinToString("") { "%02x".format(it) }
            ) {
              throw java.io.IOException("Selected file changed")
            }
            // A final report after each file keeps the total exact even when the throttle skipped
            // the last chunks.
            progress(total)
          }
        },
      )
    }
    val body = multipart.build()
    val request = Request.Builder().url(requireNotNull(authority.resolve("/api/zandfeed"))).header("x-session-token", token).header("Accept", "application/json").header("Cache-Control", "no-store").post(object : RequestBody() {
      override fun contentType(): MediaType? = body.contentType()

      override fun contentLength(): Long = body.contentLength()

      override fun isOneShot(): Boolean = true

      override fun writeTo(sink: BufferedSink) {
        if (!owned()) throw java.io.IOException("Publishing owner changed")
        body.writeTo(sink)
      }
    }).build()
    // Cancelling the coroutine cancels the HTTP call, and the isActive guards prevent a second
    // resume.
    return suspendCancellableCoroutine { continuation ->
      val call = client.newCall(request)
      continuation.invokeOnCancellation { call.cancel() }
      call.enqueue(object : Callback {
        override fun onFailure(call: Call, error: java.io.IOException) {
          if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
          try {
            val result = response.use {
              check(owned())
              // Only application/json is accepted, with parameters stripped and case ignored.
              val type = it.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()
              if (type != "application/json") throw java.io.IOException("Invalid publishing response")
              val source = it.body?.source() ?: throw java.io.IOException("Empty publishing response")
              val bytes = Buffer()
              // The body is read in 8 KiB chunks and fails once more than 2 MiB is buffered, so at
              // most one chunk beyond the limit is held.
              while (source.read(bytes, 8192) != -1L) if (bytes.size > 2 * 1024 * 1024) throw java.io.IOException("Publishing response too large")
              ApiResult(it.code, JSONObject(bytes.readUtf8())).requireSuccess()
            }
            // Ownership is checked again after parsing, so no result reaches a changed owner. The
            // IllegalStateException from check is forwarded by the catch below.
            check(owned())
            if (continuation.isActive) continuation.resume(result)
          } catch (error: Exception) {
            if (continuation.isActive) continuation.resumeWithException(error)
          }
        }
      })
    }
  }
}
