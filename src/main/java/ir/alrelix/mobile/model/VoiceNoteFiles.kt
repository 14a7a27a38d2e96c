/*
 * Creates, recognises and deletes voice note files inside one directory.
 */
package ir.alrelix.mobile.model

import java.io.File
import java.util.UUID

class VoiceNoteFiles(private val directory: File) {
    private val name = Regex("note-[0-9a-f-]{36}\\.m4a")

    /**
     * A file counts as owned only if its name matches the pattern and its canonical parent is the
     * directory; any exception counts as not owned.
     */
    fun owns(file: File) = try {
        name.matches(file.name) &&
            file.canonicalFile.parentFile == directory.canonicalFile
    } catch (_: Throwable) {
        false
    }

    fun create(): File {
        check(directory.isDirectory || directory.mkdirs())
        return File(directory, "note-${UUID.randomUUID()}.m4a").apply {
            check(createNewFile())
        }
    }

    fun discard(file: File) {
        if (owns(file)) file.delete()
    }

    /**
     * Deletes every owned regular file in the directory; if listing fails, nothing is deleted.
     */
    fun removeAbandoned() {
        directory.listFiles()
            ?.filter(::owns)
            ?.filter(File::isFile)
            ?.forEach(::discard)
    }
}
