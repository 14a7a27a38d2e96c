/*
 * Checks PostMediaFormat.detect, which names a format and MIME type from a file's first bytes
 * together with its PostMediaInfo name and MIME type. Each sample header is built by bytes(), and
 * the name or MIME type only matters for the cases the bytes leave open.
 */
package ir.alrelix.mobile.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PostMediaFormatTest {
    /**
     * Strings give one byte per character (its low 8 bits), and ints give their low byte; any
     * other type throws. copyOf(16) pads with zeros or truncates, so bytes("fLaC") is 4 letters
     * followed by 12 zero bytes.
     */
    private fun bytes(vararg parts: Any): ByteArray = parts.flatMap { part ->
        when (part) {
            is String -> part.map { it.code.toByte() }
            is Int -> listOf(part.toByte())
            else -> error(part)
        }
    }.toByteArray().copyOf(16)

    /**
     * The default name and generic MIME type give no hint, so in most assertions only the bytes
     * decide.
     */
    private fun detect(bytes: ByteArray, name: String = "media", mime: String = "application/octet-stream") =
        PostMediaFormat.detect(bytes, PostMediaInfo(name, mime))

    @Test
    fun formatsAreToldApartByTheirSignatures() {
        assertEquals(PostMediaFormat("png", "image/png"), detect(bytes(0x89, "PNG", 0x0d, 0x0a, 0x1a, 0x0a)))
        assertEquals(PostMediaFormat("gif", "image/gif"), detect(bytes("GIF89a")))
        assertEquals(PostMediaFormat("webp", "image/webp"), detect(bytes("RIFF", 0, 0, 0, 0, "WEBP")))
        assertEquals(PostMediaFormat("wav", "audio/wav"), detect(bytes("RIFF", 0, 0, 0, 0, "WAVE")))
        assertEquals(PostMediaFormat("flac", "audio/flac"), detect(bytes("fLaC")))
        assertEquals(PostMediaFormat("mp3", "audio/mpeg"), detect(bytes("ID3", 4)))
        assertEquals(PostMediaFormat("m4a", "audio/mp4"), detect(bytes(0, 0, 0, 0x20, "ftypM4A ")))
        assertEquals(PostMediaFormat("mov", "video/quicktime"), detect(bytes(0, 0, 0, 0x20, "ftypqt  ")))
        assertEquals(PostMediaFormat("mp4", "video/mp4"), detect(bytes(0, 0, 0, 0x20, "ftypisom")))
        // An MP4 container holding audio only is named as audio by its file.
        assertEquals(PostMediaFormat("m4a", "audio/mp4"), detect(bytes(0, 0, 0, 0x20, "ftypisom"), "song.m4a", "audio/mp4"))
        // Both Matroska cases share the same leading bytes, and the file extension picks mkv or
        // webm.
        assertEquals(PostMediaFormat("mkv", "video/x-matroska"), detect(bytes(0x1a, 0x45, 0xdf, 0xa3), "clip.mkv"))
        assertEquals(PostMediaFormat("webm", "video/webm"), detect(bytes(0x1a, 0x45, 0xdf, 0xa3), "clip.webm"))
    }

    @Test
    fun stillImagesInVideoContainersAndUnknownBytesAreRefused() {
        // An ftyp header whose brand detect does not accept returns null instead of a format.
        assertNull(detect(bytes(0, 0, 0, 0x20, "ftypheic")))
        // Matroska needs its file name to say which of the two it is.
        assertNull(detect(bytes(0x1a, 0x45, 0xdf, 0xa3), "clip.bin"))
        assertNull(detect(bytes("hello world")))
    }
}
