/*
 * Fetches and decodes session-protected images for views. load resolves the URL, snapshots the
 * change counter, then serves the bytes from the cache or fetches them on the IO dispatcher, and
 * decodes them on the Default dispatcher. setAccount and invalidate clear the cache and advance
 * the counter, so any load that started before then neither caches its bytes nor returns them.
 * trim shrinks the cache according to the memory policy, and both decode paths check image
 * dimensions before allocating pixels.
 */
package ir.alrelix.mobile.network

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.LruCache
import ir.alrelix.mobile.BuildConfig
import ir.alrelix.mobile.data.SessionRecord
import ir.alrelix.mobile.model.ImageDecodeBuffer
import ir.alrelix.mobile.model.ImageMemoryPolicy
import ir.alrelix.mobile.model.ProfileMediaBounds
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads /uploads/ images with the signed-in session and keeps their bytes in a memory cache of at
 * most [ImageMemoryPolicy.LIMIT_BYTES]. [changes] moves on every account change and invalidation,
 * so views reload what they show.
 */
internal class ImageLoader(private val authority: ApiAuthority, client: OkHttpClient = OkHttpClient()) {
    /**
     * With redirects off, a 3xx reply reaches fetch and fails its 200 check instead of being
     * followed with the session header.
     */
    private val client = client.newBuilder().followRedirects(false).followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    private val mutable = MutableStateFlow(0L)
    val changes: StateFlow<Long> = mutable.asStateFlow()
    @Volatile private var token: String? = null
    /**
     * sizeOf counts payload bytes, so the LruCache limit is a total byte budget rather than an
     * entry count.
     */
    private val cache = object : LruCache<String, ImagePayload>(ImageMemoryPolicy.LIMIT_BYTES) {
        override fun sizeOf(key: String, value: ImagePayload) = value.bytes.size
    }

    /** A new token or a sign-out drops every cached image. */
    fun setAccount(record: SessionRecord?) {
        // A repeated call with the same token, or null while already signed out, keeps the cache
        // and the counter as they are.
        if (record?.token == token) return
        token = record?.token
        invalidate()
    }

    /** Drops the cache, for example when friendship changes what this account may see. */
    fun invalidate() {
        cache.evictAll()
        // Bumping after eviction makes every in-flight load whose snapshot is older skip caching
        // and throw at its revision check.
        mutable.value += 1
    }

    fun size(): Int = cache.size()

    fun trim(background: Boolean) {
        // The new size comes from ImageMemoryPolicy.target, given the current byte total and
        // whether the app is in the background.
        cache.trimToSize(ImageMemoryPolicy.target(cache.size(), background))
    }

    /** [edge] is the largest side, in pixels, the image is decoded to. */
    suspend fun load(url: String, edge: Int, animated: Boolean): Drawable {
        require(edge > 0)
        val target = ImageReference.resolve(authority, url)
        // The snapshot is taken before the token is read, so a sign-in or sign-out during the
        // fetch is caught afterwards.
        val revision = changes.value
        val session = token ?: throw IOException("Sign in to load images")
        // Two concurrent misses for the same URL both fetch, and the later put replaces the
        // earlier entry.
        val payload = cache.get(target) ?: withContext(Dispatchers.IO) { fetch(target, session) }.also {
            // A result fetched for an earlier account or before an invalidation is not cached.
            if (changes.value == revision) cache.put(target, it)
        }
        // This runs after the suspension of the fetch, so bytes fetched under a token that has
        // since changed are never decoded.
        if (changes.value != revision) throw IOException("Image access changed")
        return withContext(Dispatchers.Default) { decode(payload, edge, animated) }
    }

    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking execute call.
     */
    private suspend fun fetch(url: String, session: String): ImagePayload = runInterruptible {
        val request = Request.Builder().url(url)
            .header("x-session-token", session)
            .header("Accept", "image/*")
            .header("User-Agent", "ZandAndroidNative/${BuildConfig.VERSION_NAME}")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code != 200) throw IOException("Image is unavailable")
            // For example, "Image/PNG; charset=x" becomes "image/png".
            val mime = response.header("Content-Type")?.substringBefore(';')?.trim()
                ?.lowercase(Locale.ROOT).orEmpty()
            if (!mime.startsWith("image/")) throw IOException("Unsupported image response")
            val body = response.body ?: throw IOException("Empty image response")
            // A body of unknown length reports -1 and passes here; the read check below still
            // enforces the limit.
            if (body.contentLength() > ImageMemoryPolicy.LIMIT_BYTES) throw IOException("Image too large")
            val bytes = body.source().use { source ->
                // Reads one byte past the limit, so an oversized body is detected without
                // trusting Content-Length.
                source.request(ImageMemoryPolicy.LIMIT_BYTES + 1L)
                // More than LIMIT_BYTES buffered means the body is longer than allowed; a shorter
                // buffer means the source ended and holds the whole body.
                source.buffer.size.also { if (it > ImageMemoryPolicy.LIMIT_BYTES) throw IOException("Image too large") }
                source.readByteArray()
            }
            ImagePayload(bytes, mime)
        }
    }

    private fun decode(payload: ImagePayload, edge: Int, animated: Boolean): Drawable {
        if (Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(ImageDecodeBuffer.from(payload.bytes, animated))
            return ImageDecoder.decodeDrawable(source) { decoder, info, _ ->
                ProfileMediaBounds.dimensions(info.size.width, info.size.height)
                // Worked example: 4000×3000 with edge 1000 gives scale 0.25 and a 1000×750 target;
                // smaller images keep scale 1 and are never enlarged.
                val scale = minOf(1.0, edge.toDouble() / maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(
                    maxOf(1, (info.size.width * scale).toInt()),
                    maxOf(1, (info.size.height * scale).toInt()),
                )
                if (!animated) decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }
        // This pass reads only the header; bytes that cannot be parsed leave outWidth at -1, which
        // dimensions rejects.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(payload.bytes, 0, payload.bytes.size, bounds)
        ProfileMediaBounds.dimensions(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Worked example: a 4000 px side with edge 1000 gives sample 4 (4000/8=500 stops the
        // loop), so the decoded side is 1000, never below edge.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= edge) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(
            payload.bytes, 0, payload.bytes.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw IOException("Image could not be decoded")
        return BitmapDrawable(null, bitmap)
    }
}
