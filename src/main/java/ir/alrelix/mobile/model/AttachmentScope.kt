/*
 * Attachment access scope whose constructor rejects invalid fields and whose toString hides every
 * field, including the token.
 */
package ir.alrelix.mobile.model

data class AttachmentScope(
    val token: String,
    val owner: String,
    val kind: String,
    val context: String,
    val revision: Long,
    val lease: String? = null,
    val epoch: String? = null,
) {
    init {
        require(token.isNotBlank() && PostFields.validId(owner) && PostFields.validId(context) && kind in setOf("dm", "room"))
    }

    override fun toString() = "AttachmentScope(redacted)"
}
