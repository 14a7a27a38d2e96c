package ir.alrelix.mobile

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A document provider for the pickers: files the test writes, served as content:// URIs with a
 * display name, size, type and contents, as a phone's document provider would. The contents go
 * through Robolectric's ContentResolver (a ParcelFileDescriptor can't close on this JVM).
 */
class TestDocuments : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, arguments: Array<out String>?, order: String?): Cursor {
        val file = file(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file.name, file.length())) }
    }

    override fun getType(uri: Uri) = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        "wav" -> "audio/wav"
        else -> "application/octet-stream"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, arguments: Array<out String>?) = 0

    private fun file(uri: Uri) = File(folder, uri.lastPathSegment!!)

    companion object {
        const val AUTHORITY = "ir.alrelix.mobile.test.documents"
        private val folder: File = File(System.getProperty("java.io.tmpdir"), "zand-test-documents").apply { mkdirs() }

        fun install() { Robolectric.setupContentProvider(TestDocuments::class.java, AUTHORITY) }

        /** Each context has its own resolver; the file's contents are served through the one given. */
        private fun add(name: String, bytes: ByteArray, context: Context): Uri {
            val file = File(folder, name).apply { writeBytes(bytes) }
            val uri = Uri.parse("content://$AUTHORITY/$name")
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
            return uri
        }

        fun png(name: String, context: Context = RuntimeEnvironment.getApplication()) = add(name, png(), context)
        fun mp4(name: String, context: Context = RuntimeEnvironment.getApplication()) = add(name, mp4(), context)
        fun wav(name: String, context: Context = RuntimeEnvironment.getApplication()) = add(name, wav(), context)

        /** A real PNG, 64 by 48 pixels. */
        fun png(): ByteArray {
            val out = ByteArrayOutputStream()
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 4, 0x7FA8FF) }, "png", out)
            return out.toByteArray()
        }

        /** An MP4 file's header: its ftyp box and an empty mdat, no frames. */
        fun mp4(): ByteArray {
            val box = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN)
            box.putInt(24).put("ftypisom".toByteArray()).putInt(0x200).put("isommp42".toByteArray())
            box.putInt(8).put("mdat".toByteArray())
            return box.array()
        }

        /** A WAV file: half a second of 8 kHz 16-bit mono silence. */
        fun wav(): ByteArray {
            val samples = 4000 * 2
            val wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
            wav.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVE".toByteArray())
            wav.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            wav.put("data".toByteArray()).putInt(samples)
            return wav.array()
        }
    }
}
