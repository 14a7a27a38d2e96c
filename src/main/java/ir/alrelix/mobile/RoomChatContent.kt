/*
 * Builds one chat message into a parent layout as a row, followed by a divider. The row has a
 * header with the sender name and an optional time, an optional reply preview, the text, an
 * attachment and a horizontally scrolling strip of reaction chips. An actions button sits beside
 * the row. The caller supplies the set of known message ids, which decides whether a reply target
 * can be previewed. It also supplies callbacks for opening message actions and toggling a reaction
 * by emoji. Attachment rendering is handed to AttachmentComposer.
 */
package ir.alrelix.mobile

import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import ir.alrelix.mobile.model.ChatMessage
import ir.alrelix.mobile.model.RoomReaction

import java.util.Date

internal object RoomChatContent {
    fun row(
        ui: DesignSystem,
        parent: LinearLayout,
        message: ChatMessage,
        known: Set<String>,
        owner: String?,
        attachments: AttachmentComposer,
        room: String,
        actions: () -> Unit,
        react: (String) -> Unit,
    ) {
        val row = ui.row().apply { gravity = Gravity.TOP }
        val column = ui.column().apply {
            setPaddingRelative(0, ui.dp(8f), 0, ui.dp(8f))
        }
        // Stack name and time vertically when large fonts leave too little width
        val largeFont = ui.activity.resources.configuration.fontScale >= 1.30f &&
            ui.activity.resources.configuration.screenWidthDp < 600
        val header = (if (largeFont) ui.column() else ui.row()).apply {
            // The owner's own messages get the accent colour. In column mode the name spans the
            // full width. In row mode it takes the leftover weight beside the time, e.g. fontScale
            // 1.0 keeps them side by side.
            addView(ui.text(
                message.name,
                13,
                if (message.userId == owner) -8410881 else -854533,
                true,
            ).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }, if (largeFont) ui.params(ViewGroup.LayoutParams.MATCH_PARENT, -2) else ui.weight())
            // A timestamp of zero or less counts as unknown, so no time label is added.
            if (message.at > 0L) addView(ui.text(
                DateFormat.getTimeFormat(ui.activity).format(Date(message.at)),
                11,
                -6050364,
                false,
            ).apply { setPaddingRelative(if (largeFont) 0 else ui.dp(8f), 0, 0, 0) })
        }
        ui.add(column, header)
        ui.gap(column, 4)
        message.reply?.let { reply ->
            val replyPanel = ui.row().apply {
                setPaddingRelative(ui.dp(10f), ui.dp(8f), ui.dp(10f), ui.dp(8f))
            }
            ui.surface(replyPanel, -15920608, 4, -14274487)
            replyPanel.addView(
                ui.icon("reply", 16, -8410881),
                ui.params(24, 24),
            )
            // If the replied-to id is not among the known ids, a placeholder with empty text is
            // shown instead. Otherwise the preview text is cut to its first 180 characters.
            val available = reply.id in known
            replyPanel.addView(ui.labels(
                if (available) reply.name else "Original message unavailable",
                if (available) reply.text.take(180) else "",
            ), ui.weight())
            ui.add(column, replyPanel)
            ui.gap(column, 8)
        }
        if (message.text.isNotBlank()) {
            val label = ui.text(message.text, 15, -854533, false)
            label.setTextIsSelectable(true)
            ui.add(column, label)
        }
        if (message.attachmentRemoved) ui.add(column, ui.text("Attachment removed", 13, -6050364, false))
        // The attachment is rendered in the "room" context with this room's id and the message id.
        message.attachment?.let { value ->
            attachments.content(column, message.id, value, "room", room)
        }
        if (message.reactions.isNotEmpty()) {
            // Wrapping the chips in a horizontal scroll lets a long reaction list overflow
            // sideways instead of squeezing the column.
            val scroll = HorizontalScrollView(ui.activity).apply { isHorizontalScrollBarEnabled = false }
            val bar = ui.row()
            message.reactions.forEach { reaction ->
                val chip = ui.text("${reaction.emoji} ${reaction.count}", 14, if (reaction.mine) -8410881 else -854533, true).apply {
                    setPaddingRelative(ui.dp(12f), ui.dp(8f), ui.dp(12f), ui.dp(8f))
                    gravity = Gravity.CENTER
                    ui.surface(this, if (reaction.mine) -14996910 else -15920608, 6, if (reaction.mine) -8410881 else -14274487)
                    // The emoji's position in RoomReaction.choices indexes reactionNames. An emoji
                    // not in that list gives -1, and getOrElse then falls back to "Reaction".
                    val label = reactionNames.getOrElse(RoomReaction.choices.indexOf(reaction.emoji)) { "Reaction" }
                    // Gives the chip a spoken label such as "Heart: 3, selected". A tap passes the
                    // emoji to react.
                    ui.action(this, "$label: ${reaction.count}${if (reaction.mine) ", selected" else ""}") { react(reaction.emoji) }
                    isSelected = reaction.mine
                }
                bar.addView(chip, ui.params(ViewGroup.LayoutParams.WRAP_CONTENT, -2).apply { marginEnd = ui.dp(6f) })
            }
            scroll.addView(bar)
            ui.gap(column, 8)
            ui.add(column, scroll)
        }
        row.addView(column, ui.weight())
        // The ellipsis button only invokes the actions callback; the menu itself is built by the
        // caller.
        row.addView(ui.iconButton("ellipsis", "Actions for message from ${message.name}", -6050364, false) { actions() })
        ui.add(parent, row)
        ui.divider(parent)
    }

    /**
     * These are read by position against RoomReaction.choices, so their order must match that
     * list.
     */
    val reactionNames = listOf("Heart", "Like", "Laugh", "Fire", "Celebrate", "Surprised", "Sad", "Watching")
}
