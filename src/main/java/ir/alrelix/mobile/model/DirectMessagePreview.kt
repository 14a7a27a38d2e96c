/*
 * Turns either a parsed DirectMessage or its raw JSON into a single preview line. Deleted messages
 * get a fixed label, non-blank text is cut to 300 characters, and otherwise a label is chosen from
 * the type.
 */
package ir.alrelix.mobile.model

import org.json.JSONObject

object DirectMessagePreview {
    fun of(message: DirectMessage): String =
        if (message.deletedAt > 0L) "Message deleted" else describe(message.text, message.type, message.attachment?.type.orEmpty())

    /**
     * A null object yields an empty preview.
     */
    fun of(value: JSONObject?): String {
        if (value == null) return ""
        if (value.optLong("deletedAt") > 0L) return "Message deleted"
        return describe(value.opt("text") as? String ?: "", value.optString("type", "text"), value.optString("fileType"))
    }

    private fun describe(textValue: String, typeValue: String, fileType: String): String {
        if (textValue.isNotBlank()) return textValue.take(300)
        // For example, an empty-text "file" with fileType "audio" gives "Audio", and an empty
        // "text" message gives an empty string.
        return when (typeValue) {
            "image" -> "Photo"
            "video" -> "Video"
            "voice" -> "Voice message"
            "file" -> when (fileType) {
                "video" -> "Video"
                "image" -> "Photo"
                "audio" -> "Audio"
                else -> "Attachment"
            }
            "call" -> "Call"
            "text" -> ""
            else -> "Message"
        }
    }
}
