/*
 * Copies a picked image into a private folder named by a random UUID under root, checks its size
 * and decoded format, and saves a downscaled JPEG preview beside it as a ProfileMediaDraft. parts
 * later finds that folder again from the draft id and turns the draft into upload parts. discard
 * deletes the folder. The constructor deletes any UUID folders left in root, so drafts never
 * outlive the instance that made them. Each step of prepare checks both coroutine cancellation and
 * the caller's owned() callback.
 */
package ir.alrelix.mobile.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import ir.alrelix.mobile.model.ProfileFraming
import ir.alrelix.mobile.model.ProfileMediaBounds
import ir.alrelix.mobile.model.ProfileMediaDraft
import ir.alrelix.mobile.model.ProfileMediaKind
import ir.alrelix.mobile.model.ProfileMediaPart
import ir.alrelix.mobile.model.ProfileMediaSource
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Private copies of picked profile images, one random-UUID folder per draft, like
 * [PostMediaFiles].
 */
internal class ProfileMediaFiles(
    private val root: File,
) {
    /**
     * Matches the lowercase form that UUID.toString produces, so every folder prepare creates
     * passes this check.
     */
    private val identifier = Regex("[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}")
    /**
     * Keys are the MIME types BitmapFactory reports; any other decoded type is rejected in
     * prepare.
     */
    private val formats = mapOf(
        "image/jpeg" to "jpg",
        "image/png" to "png",
        "image/webp" to "webp",
        "image/gif" to "gif",
    )

    init {
        // Remove drafts left over from earlier sessions; only UUID-named children are touched.
        if (root.isDirectory) {
            // listFiles returns null when root cannot be listed. A child whose canonical path
            // resolves outside root, such as a symlink, is skipped.
            root.listFiles().orEmpty().filter { file ->
                validId(file.name) && file.canonicalFile.parentFile == root.canonicalFile
            }.forEach(File::deleteRecursively)
        }
    }

    private fun validId(value: String) = identifier.matches(value)

    /**
     * Rejects a non-UUID id with IllegalArgumentException and a path escaping root with
     * IllegalStateException, before anything is read or deleted.
     */
    private fun folder(id: String): File {
        require(validId(id))
        val candidate = File(root, id)
        check(candidate.canonicalFile.parentFile == root.canonicalFile)
        return candidate
    }

    fun discard(draft: ProfileMediaDraft) {
        folder(draft.id).deleteRecursively()
    }

    /**
     * guard throws CancellationException when the coroutine is cancelled or owned() turns false.
     * created is set as soon as the folder is named, so the catch block removes a partly built
     * draft.
     */
    suspend fun prepare(kind: ProfileMediaKind, source: ProfileMediaSource, owned: () -> Boolean): ProfileMediaDraft {
        var created: File? = null
        try {
            return withContext(Dispatchers.IO) {
                val context = currentCoroutineContext()
                fun guard() {
                    context.ensureActive()
                    if (!owned()) throw CancellationException("Profile image owner changed")
                }
                guard()
                // mkdirs returns false when root already exists, so the directory check decides
                // instead.
                if (!root.mkdirs() && !root.isDirectory) error("Image storage is unavailable.")
                val folder = folder(UUID.randomUUID().toString())
                created = folder
                check(folder.mkdir())
                val selected = File(folder, "selected")
                // runInterruptible lets cancellation interrupt a blocked read. guard is also
                // checked before every chunk.
                runInterruptible { copy(source, selected, ::guard) }
                guard()
                // The decoder names the format, so only images Android can decode are accepted.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds nothing is allocated. An undecodable file leaves
                // outMimeType null, which misses the map below.
                BitmapFactory.decodeFile(selected.path, bounds)
                val mime = bounds.outMimeType?.lowercase()
                val extension = formats[mime]
                    ?: throw IOException("Choose a JPEG, PNG, WebP or GIF image.")
                ProfileMediaBounds.dimensions(bounds.outWidth, bounds.outHeight)
                val file = File(folder, "source.$extension")
                check(selected.renameTo(file))
                val preview = File(folder, "preview.jpg")
                write(decode(file, bounds, PREVIEW_EDGE), preview)
                guard()
                // The !! cannot fail, because extension was found only for a non-null mime. Every
                // GIF is marked animated, including single-frame ones.
                ProfileMediaDraft(folder.name, kind, file, preview, mime!!, mime == "image/gif")
            }
        } catch (throwable: Throwable) {
            // NonCancellable lets cleanup run even when the failure is itself a cancellation.
            withContext(NonCancellable + Dispatchers.IO) { created?.deleteRecursively() }
            if (throwable is OutOfMemoryError) throw IOException("This image is too complex to open safely.")
            throw throwable
        }
    }

    /**
     * A banner uploads its source as is, with the framing sent beside it. An animated avatar
     * uploads the GIF and its still preview as poster. A still avatar is cropped to the framed
     * square here.
     */
    suspend fun parts(draft: ProfileMediaDraft, framing: ProfileFraming?, owned: () -> Boolean): List<ProfileMediaPart> =
        withContext(Dispatchers.IO) {
            val folder = folder(draft.id)
            // Throws IllegalStateException, not CancellationException, when ownership has moved.
            check(owned())
            when {
                draft.kind == ProfileMediaKind.BANNER ->
                    listOf(ProfileMediaPart("banner", draft.source, draft.mime, draft.source.extension))
                draft.animated -> listOf(
                    ProfileMediaPart("avatar", draft.source, draft.mime, draft.source.extension),
                    ProfileMediaPart("avatarPoster", draft.preview, "image/jpeg", "jpg"),
                )
                else -> {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(draft.source.path, bounds)
                    ProfileMediaBounds.dimensions(bounds.outWidth, bounds.outHeight)
                    // Decodes with a long side of about 1024, twice the output edge, before
                    // cropping.
                    val image = decode(draft.source, bounds, AVATAR_EDGE * 2)
                    val cropped = try {
                        val frame = (framing ?: ProfileFraming()).frame(
                            AVATAR_EDGE.toDouble(), AVATAR_EDGE.toDouble(),
                            image.width.toDouble(), image.height.toDouble(),
                        )
                        // The matrix scales each source pixel and then shifts it, so (x, y) lands
                        // at (x·scale + left, y·scale + top). Whatever falls outside the 512
                        // square is clipped.
                        Bitmap.createBitmap(AVATAR_EDGE, AVATAR_EDGE, Bitmap.Config.ARGB_8888).also { target ->
                            Canvas(target).drawBitmap(image, Matrix().apply {
                                setScale(frame.scale.toFloat(), frame.scale.toFloat())
                                postTranslate(frame.left.toFloat(), frame.top.toFloat())
                            }, Paint(Paint.FILTER_BITMAP_FLAG))
                        }
                    } finally {
                        // Runs even when createBitmap throws, so the decoded image is always
                        // freed.
                        image.recycle()
                    }
                    val output = File(folder, "avatar.jpg")
                    write(cropped, output)
                    check(owned())
                    listOf(ProfileMediaPart("avatar", output, "image/jpeg", "jpg"))
                }
            }
        }

    private fun copy(source: ProfileMediaSource, target: File, guard: () -> Unit) {
        // A size of -1 means unknown. The loop below still counts bytes, so an unknown or wrong
        // size cannot exceed the cap.
        if (source.size != -1L && source.size !in 1..MAX_BYTES) throw IOException("Choose an image up to 8 MB.")
        var copied = 0L
        source.open().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    guard()
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // Throws before writing the chunk that crosses the limit.
                    if (copied > MAX_BYTES) throw IOException("Choose an image up to 8 MB.")
                    output.write(buffer, 0, read)
                }
            }
        }
        if (copied == 0L) throw IOException("The selected image is empty.")
    }

    /** Decodes with power-of-two sampling so the long side ends near [edge], never far above. */
    private fun decode(file: File, bounds: BitmapFactory.Options, edge: Int): Bitmap {
        var sample = 1
        // For 4000×3000 and edge 768, sample goes 1→2→4 and stops because 4000/8 = 500 is below
        // 768. The decode is about 1000×750, and the scale below then brings it to 768×576.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= edge) sample *= 2
        val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("This image could not be opened.")
        val scale = minOf(1.0, edge.toDouble() / maxOf(decoded.width, decoded.height))
        // Images already within edge are returned as decoded and never upscaled.
        if (scale >= 1.0) return decoded
        return Bitmap.createScaledBitmap(
            decoded,
            maxOf(1, (decoded.width * scale).toInt()),
            maxOf(1, (decoded.height * scale).toInt()),
            true,
        ).also { if (it != decoded) decoded.recycle() }
    }

    private fun write(bitmap: Bitmap, output: File) {
        try {
            output.outputStream().use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream))
            }
            check(output.length() in 1..MAX_BYTES)
        } finally {
            // The bitmap is always recycled, so callers must not use it after write.
            bitmap.recycle()
        }
    }

    private companion object {
        /**
         * 8 × 1024 × 1024 bytes, the limit the "8 MB" messages refer to.
         */
        const val MAX_BYTES = 8_388_608L
        const val PREVIEW_EDGE = 768
        const val AVATAR_EDGE = 512
    }
}
