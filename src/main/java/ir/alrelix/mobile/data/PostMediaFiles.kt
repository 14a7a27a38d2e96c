/*
 * Copies a chosen media source into a new folder under root, works out its format from the copied
 * bytes, and adds a small JPEG preview and a duration where possible. prepare drives the work: it
 * makes a folder with a random UUID name, streams the source into "selected" through
 * PostMediaBounds.copy, renames it to source.<ext>, then decodes an image or asks
 * MediaMetadataRetriever for a video frame. Between steps guard stops the work on cancellation or
 * loss of ownership, and any failure deletes the folder. discard removes one prepared item's
 * folder, and construction clears UUID-named folders left in root.
 */
package ir.alrelix.mobile.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import ir.alrelix.mobile.model.MessageAttachment
import ir.alrelix.mobile.model.PostMediaBounds
import ir.alrelix.mobile.model.PostMediaFormat
import ir.alrelix.mobile.model.PostMediaSource
import ir.alrelix.mobile.model.PreparedPostMedia
import ir.alrelix.mobile.model.ProfileMediaBounds
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

internal class PostMediaFiles(
    private val root: File,
) {
    /**
     * Matches lowercase UUID strings such as UUID.randomUUID().toString() produces, the only
     * folder names this class creates or deletes.
     */
    private val identifier = Regex("[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}")

    init {
        // Remove media folders left over from earlier sessions.
        if (root.isDirectory) {
            // Only UUID-named entries whose canonical parent is root are removed; an entry whose
            // resolved path lies elsewhere, or any other name, is left alone.
            root.listFiles().orEmpty().filter { file ->
                validId(file.name) && file.canonicalFile.parentFile == root.canonicalFile
            }.forEach(File::deleteRecursively)
        }
    }

    private fun validId(value: String) = identifier.matches(value)

    /**
     * A non-UUID id fails require and a path resolving outside root fails check, so discard cannot
     * delete anything beyond root's direct UUID folders.
     */
    private fun folder(id: String): File {
        require(validId(id))
        val candidate = File(root, id)
        check(candidate.canonicalFile.parentFile == root.canonicalFile)
        return candidate
    }

    fun discard(value: PreparedPostMedia) {
        folder(value.id).deleteRecursively()
    }

    suspend fun prepare(
        source: PostMediaSource,
        limit: Long,
        owned: () -> Boolean,
        progress: (Long) -> Unit,
    ): PreparedPostMedia {
        // Held outside the IO block so the outer handler can still delete the folder once the
        // coroutine has been cancelled.
        var created: File? = null
        try {
            return withContext(Dispatchers.IO) {
                val context = currentCoroutineContext()
                // Stops the work once the coroutine is cancelled or the caller no longer owns the media.
                fun guard() {
                    context.ensureActive()
                    if (!owned()) throw CancellationException("Post media owner changed")
                }
                guard()
                // mkdirs returns false when root already exists, so the isDirectory check keeps
                // that case from failing.
                if (!root.mkdirs() && !root.isDirectory) error("Media storage is unavailable.")
                val folder = folder(UUID.randomUUID().toString())
                created = folder
                // mkdir fails if the folder already exists, so a repeated UUID stops here instead
                // of reusing another item's files.
                check(folder.mkdir())
                try {
                    val info = runInterruptible { source.info() }
                    guard()
                    val selected = File(folder, "selected")
                    // runInterruptible lets cancellation interrupt the blocking copy, and guard is
                    // handed to the copy so it can stop mid-stream; the returned pair becomes size
                    // and sha256.
                    val (byteSize, sourceSha256) = runInterruptible {
                        selected.outputStream().use { output ->
                            PostMediaBounds.copy(source, info, output, limit, ::guard, progress)
                        }
                    }
                    // At most the first 64 bytes of the copy, together with the source info,
                    // decide the format; a null result means unsupported media.
                    val signature = selected.inputStream().use { it.readBytesAtMost(64) }
                    val format = PostMediaFormat.detect(signature, info)
                        ?: throw IOException("Choose JPEG, PNG, WebP, GIF, MP4, WebM, MOV, MKV, MP3, M4A, WAV, OGG or FLAC media.")
                    guard()
                    val sourceFile = File(folder, "source.${format.extension}")
                    // The extension set here is what image() later checks before reading EXIF.
                    check(selected.renameTo(sourceFile))
                    var durationMilliseconds = 0L
                    var preview: File? = null
                    if (format.mime.startsWith("image/")) {
                        preview = writePreview(image(sourceFile), folder)
                    } else {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(sourceFile.path)
                            // A missing or unparsable duration becomes 0, and a negative one is
                            // raised to 0.
                            durationMilliseconds = retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION,
                            )?.toLongOrNull()?.coerceAtLeast(0) ?: 0
                            guard()
                            // getScaledFrameAtTime needs API 27, so audio and older devices get no
                            // preview; the frame is the sync frame closest to time 0, scaled to
                            // fit 320 by 240.
                            val frame = if (format.mime.startsWith("video/") && Build.VERSION.SDK_INT >= 27) {
                                retriever.getScaledFrameAtTime(
                                    0,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                    320,
                                    240,
                                )
                            } else null
                            if (frame != null) preview = writePreview(frame, folder)
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (_: Exception) {
                            // A missing preview or duration does not block the upload.
                        } finally {
                            retriever.release()
                        }
                    }
                    guard()
                    PreparedPostMedia(
                        id = folder.name,
                        file = sourceFile,
                        preview = preview,
                        name = MessageAttachment.fileName(info.name),
                        mime = format.mime,
                        size = byteSize,
                        sha256 = sourceSha256,
                        durationMs = durationMilliseconds,
                    )
                } catch (throwable: Throwable) {
                    // Removes the partial folder on any failure; an OutOfMemoryError from decoding
                    // becomes an IOException so callers see an ordinary error.
                    folder.deleteRecursively()
                    if (throwable is OutOfMemoryError) {
                        throw IOException("This media is too complex to preview safely.")
                    }
                    throw throwable
                }
            }
        } catch (throwable: Throwable) {
            // NonCancellable lets the delete run inside a coroutine that is already cancelled;
            // deleting a folder the inner handler removed first does no harm.
            withContext(NonCancellable + Dispatchers.IO) { created?.deleteRecursively() }
            throw throwable
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked; stops at end of stream, so a
     * 20-byte file yields a 20-byte array.
     */
    private fun InputStream.readBytesAtMost(limit: Int): ByteArray {
        val buffer = ByteArray(limit)
        var size = 0
        while (size < limit) {
            val read = read(buffer, size, limit - size)
            if (read < 0) break
            if (read > 0) size += read
        }
        return buffer.copyOf(size)
    }

    private fun writePreview(bitmap: Bitmap, directory: File): File {
        try {
            val output = File(directory, "preview.jpg")
            output.outputStream().use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream))
            }
            // The preview must be non-empty and at most 1 MiB, otherwise check throws and prepare
            // cleans up the folder.
            check(output.length() in 1..1_048_576L)
            return output
        } finally {
            // The bitmap is recycled whether or not writing succeeded, so callers must not use it
            // afterwards.
            bitmap.recycle()
        }
    }

    /**
     * Decodes a preview bitmap no wider or taller than 512 pixels, using ImageDecoder from API 28
     * and BitmapFactory with manual EXIF orientation before that.
     */
    private fun image(file: File): Bitmap {
        if (Build.VERSION.SDK_INT >= 28) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) { decoder, info, _ ->
                ProfileMediaBounds.dimensions(info.size.width, info.size.height)
                // The longer side is scaled to 512 and smaller images are kept as they are:
                // 4000x3000 gives scale 0.128 and a target of 512x384.
                val scale = minOf(1.0, 512.0 / maxOf(info.size.width, info.size.height))
                decoder.setTargetSize(
                    maxOf(1, (info.size.width * scale).toInt()),
                    maxOf(1, (info.size.height * scale).toInt()),
                )
                // Asks for a software bitmap rather than one held in graphics memory.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        ProfileMediaBounds.dimensions(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Doubles the power-of-two sample until the longer side fits: 4000 pixels goes 1, 2, 4, 8,
        // ending at 500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2
        val bitmap = BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw IOException("This image could not be opened.")
        // EXIF orientation is read only for jpg, png and webp; every other format is treated as
        // upright.
        val orientation = if (file.extension == "jpg" || file.extension == "png" || file.extension == "webp") {
            ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } else ExifInterface.ORIENTATION_NORMAL
        val transform = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.setScale(1f, -1f)
            // Transpose is a 90 degree turn followed by a horizontal mirror; transverse uses a -90
            // degree turn with the same mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> transform.apply {
                setRotate(90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> transform.apply {
                setRotate(-90f)
                postScale(-1f, 1f)
            }
        }
        if (transform.isIdentity) return bitmap
        // createBitmap may return the same instance, so the source is recycled only when a new
        // bitmap was made.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, transform, true).also { rotated ->
            if (rotated != bitmap) bitmap.recycle()
        }
    }
}
